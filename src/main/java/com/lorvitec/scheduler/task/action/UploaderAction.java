/*
 * Collects local files for upload and passes them to UploadEngine. loadAction fills fileMap, keyed
 * by the name each file should have on upload, either from numbered entries under
 * uploader.number.files or, when that count is absent or empty, from a pipe-separated
 * uploader.file.list. executeAction then hands fileMap and the full configuration to a new
 * UploadEngine. Because all entries share one map, two files with the same output name leave only
 * the later one.
 */
package com.lorvitec.scheduler.task.action;

import com.lorvitec.cpit.util.text.SimpleReplacer;
import com.lorvitec.scheduler.util.upload.UploadEngine;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * This class provides upload functionalities to the scheduler module. It
 * sends the files located on a specific position, at a specific path. 
 */
public class UploaderAction extends Action {

	private static final String _NUM_ = "_NUM_";
	
	public static final String FILE_LIST_SEP = "|";
	
	public static final String FILE_NUMBER = "uploader.number.files";	// the number of files to be uploaded
	public static final String FILE_LIST =  "uploader.file.list";		// a list of file locations, splitted by |, which will be added to uploaded files
	public static final String FILE_LOCATION = "uploader.file._NUM_.location";
	public static final String FILE_OUTPUT_NAME = "uploader.file._NUM_.output.name";
	
	private HashMap<String, File> fileMap = new HashMap<String, File>();
	
	private SimpleReplacer replacer = new SimpleReplacer();
	
	/**
	 * Loads task, configuring itself
	 */
	public void loadAction()throws Exception{
		
		logger.info("Loading file upload action.");
		if(properties.containsKey(FILE_NUMBER) && !"".equals(properties.get(FILE_NUMBER))){
			String numb = (String)properties.get(FILE_NUMBER);
			// A non-numeric count throws NumberFormatException out of loadAction, since the
			// per-file try sits inside the loop.
			Integer fileCount = Integer.parseInt(numb);
			if(fileCount!=null){
				// Positions run from 0 up to and including the count; for a count of 2, positions
				// 0, 1 and 2 are checked, and positions without a location are passed over
				// silently.
				for(int index=0;index<=fileCount;index++){
					try{
						String locationKey = parseProp(FILE_LOCATION, ""+index);
						String outputNameKey = parseProp(FILE_OUTPUT_NAME, ""+index);
						if(properties.containsKey(locationKey) && !"".equals(properties.get(locationKey))){
							String fileLocation = (String)properties.get(locationKey);
							fileLocation = replacer.replace(fileLocation);
							File inFile = new File(fileLocation);
							String fileOutputName = null;
							if(properties.containsKey(outputNameKey) && !"".equals(properties.get(outputNameKey))){
								fileOutputName = (String)properties.get(outputNameKey);
								fileOutputName = replacer.replace(fileOutputName);
							}else{
								// Without an output name, the last path component of the location
								// is used.
								fileOutputName = inFile.getName();
							}
							fileMap.put(fileOutputName, inFile);
							logger.debug("Set file " + inFile.getName() + " for upload.");
						}		
					}catch (Exception e) {
						logger.warn("Error. Skip file defined at position "+index);
					}
				}
			}else{
				logger.error("No property "+FILE_NUMBER+" defined. No files will be uploaded.");
			}
		}else if(properties.containsKey(FILE_LIST)){
			String fileList = properties.getProperty(FILE_LIST);
			if(fileList!=null && !"".equals(fileList)){
				// The separator is quoted because split takes a regular expression, in which a
				// bare | means alternation; entries in this mode are not passed through the
				// replacer.
				String[] fileArray = fileList.split(Pattern.quote(FILE_LIST_SEP));
				if(fileArray!=null){
					for(int i=0;i<fileArray.length;i++){
						logger.info("Adding file "+fileArray[i]+" to uploaded files...");
						File inFile = new File(fileArray[i]);
						String fileOutputName = inFile.getName();
						fileMap.put(fileOutputName, inFile);
					}
				}else{
					logger.warn("No files to upload. Property "+FILE_LIST+" not configured.");
				}
			}
		}else{
			logger.warn("No property "+FILE_NUMBER+" defined. No files will be uploaded.");
		}
	}

	/**
	 * Executes task
	 */
	public void executeAction() throws Exception {
		
		logger.info("Executing files upload.");
		UploadEngine engine = new UploadEngine(logger);
		engine.upload(fileMap, properties);
		logger.info("Action ended.");
	}

	public void doKill() {
		
	}

	/**
	 * Parse the properties in way that guarantees the right index 
	 */
	private static String parseProp(String prop, String value){
		// Replaces the first _NUM_ marker, so FILE_LOCATION with "3" gives
		// uploader.file.3.location.
		return prop.replaceFirst(_NUM_, value);
	}
}
