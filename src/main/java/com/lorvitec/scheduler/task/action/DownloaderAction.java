package com.lorvitec.scheduler.task.action;

import com.lorvitec.cpit.util.text.SimpleReplacer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class provides download functionalities to the scheduler module. It
 * fetches the files at the configured location URLs (file:, http:, ftp:) to
 * their local output names.
 */
public class DownloaderAction extends Action {

    private static final String _NUM_ = "_NUM_";

    public static final String FILE_LIST_SEP = "|";

    public static final String FILE_NUMBER = "downloader.number.files";   // the number of files to be downloaded
    public static final String FILE_LIST = "downloader.file.list";        // a list of location URLs, splitted by |
    /**
     * _NUM_ is replaced by the position, so position 2 reads downloader.file.2.location and
     * downloader.file.2.output.name.
     */
    public static final String FILE_LOCATION = "downloader.file._NUM_.location";
    public static final String FILE_OUTPUT_NAME = "downloader.file._NUM_.output.name";

    /** Location URL keyed by local output name. */
    private Map<String, String> fileMap = new LinkedHashMap<String, String>();

    private SimpleReplacer replacer = new SimpleReplacer();

    private volatile boolean killed = false;

    /**
     * Loads the locations and output names.
     */
    public void loadAction() throws Exception {

        logger.info("Loading file download action.");
        if (properties.containsKey(FILE_NUMBER) && !"".equals(properties.get(FILE_NUMBER))) {
            int fileCount = Integer.parseInt(properties.getProperty(FILE_NUMBER));
            for (int index = 0; index <= fileCount; index++) {
                try {
                    String locationKey = parseProp(FILE_LOCATION, "" + index);
                    String outputNameKey = parseProp(FILE_OUTPUT_NAME, "" + index);
                    if (properties.containsKey(locationKey) && !"".equals(properties.get(locationKey))) {
                        String location = replacer.replace(properties.getProperty(locationKey));
                        String outputName = null;
                        if (properties.containsKey(outputNameKey) && !"".equals(properties.get(outputNameKey))) {
                            outputName = replacer.replace(properties.getProperty(outputNameKey));
                        } else {
                            outputName = getName(location);
                        }
                        fileMap.put(outputName, location);
                        logger.debug("Set file " + location + " for download.");
                    }
                } catch (Exception e) {
                    logger.warn("Error. Skip file defined at position " + index);
                }
            }
        } else if (properties.containsKey(FILE_LIST) && !"".equals(properties.get(FILE_LIST))) {
            String[] fileArray = properties.getProperty(FILE_LIST).split(Pattern.quote(FILE_LIST_SEP));
            for (int i = 0; i < fileArray.length; i++) {
                logger.info("Adding file " + fileArray[i] + " to downloaded files...");
                fileMap.put(getName(fileArray[i]), fileArray[i]);
            }
        } else {
            logger.warn("No property " + FILE_NUMBER + " defined. No files will be downloaded.");
        }
    }

    /**
     * Downloads each file; a failing file is logged and the next one is tried.
     */
    public void executeAction() throws Exception {

        logger.info("Executing files download.");
        for (Map.Entry<String, String> entry : fileMap.entrySet()) {
            if (killed) {
                logger.warn("Download killed.");
                break;
            }
            File outFile = new File(entry.getKey());
            try (InputStream in = new URL(entry.getValue()).openStream()) {
                logger.info("Downloading " + entry.getValue() + " to " + outFile.getAbsolutePath());
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                logger.error(e, "Cannot download " + entry.getValue());
            }
        }
        logger.info("Action ended.");
    }

    /**
     * Stops before the next file.
     */
    public void doKill() {
        killed = true;
    }

    /**
     * The last path segment of a location URL.
     */
    private static String getName(String location) {
        return location.substring(location.lastIndexOf('/') + 1);
    }

    /**
     * Parse the properties in way that guarantees the right index
     */
    private static String parseProp(String prop, String value) {
        return prop.replaceFirst(_NUM_, value);
    }
}
