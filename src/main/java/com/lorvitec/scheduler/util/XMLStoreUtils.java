/*
 * Stores and loads XMLSerializable objects as files in a directory. Separators are normalised
 * through controlSep, and reads and writes are serialised on one static lock.
 */
package com.lorvitec.scheduler.util;

import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.xmlser.XMLException;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;
import com.lorvitec.scheduler.SchedulerException;

import java.io.File;
import java.io.IOException;

public class XMLStoreUtils {
	public static final String XML_APPEND = ".xml";
	private static String lock = "lock";
	private static Logger logger = Logger.getLogger(XMLStoreUtils.class);

	/**
	 * Stores an XML-serializable to file
	 * 
	 * @param path
	 * @param filename
	 * @param tcp
	 */
	public static void storeToFile(String path, String filename, XMLSerializable tcp) {
		// Always overwrites an existing file.
		storeToFile(path, filename, tcp, false);
	}

	/**
	 * Stores an XML-serializable to file
	 * 
	 * @param path
	 * @param filename
	 * @param tcp
	 * @param writeOnlyIfNotPresent
	 */
	public static void storeToFile(String path, String filename, XMLSerializable tcp, boolean writeOnlyIfNotPresent) {
		// controlSep guarantees a trailing slash, so the path and file name can be joined by plain
		// concatenation.
		path = controlSep(path);
		try {
			synchronized (lock) {
				File tmpFile = new File(path);
				// mkdirs creates any missing parent directories first, so writing into a new
				// directory works.
				tmpFile.mkdirs();

				if(!writeOnlyIfNotPresent) {
					XMLTools.storeToFile(tcp, path + filename);					
				}else{
					File tfile = new File (path + filename);
					// The existence check and the write both run under the lock, so two concurrent
					// callers cannot both write the file.
					if(!tfile.exists()) {
						XMLTools.storeToFile(tcp, path + filename);
					}
				}
			}
		} catch (Exception e) {
			// Errors are not thrown. An IOException whose message contains "no space" raises a
			// SCHEDULER_NO_SPACE_LEFT alert, and anything else is logged with the target path.
			if(e instanceof IOException && !StringTools.isEmpty(e.getMessage()) && e.getMessage().toLowerCase().contains("no space")){
				logger.alert(ErrorCode.SCHEDULER_NO_SPACE_LEFT, e.getMessage());
			}else{
				logger.error(e, "Error storing " + path + filename);
			}
		}
	}

	/**
	 * 
	 * @param path
	 * @param filename
	 * @return Object
	 * @throws SchedulerException
	 */
	public static Object loadFromFile(String path, String filename) throws SchedulerException {
		path = controlSep(path);
		Object t = null;
		try {
			synchronized(lock) {
				t = XMLTools.buildObjectFromFile(path + filename);
			}
		} catch (XMLException e1) {
			// An XMLException becomes a SchedulerException flagged as no data found.
			SchedulerException se = new SchedulerException();
			se.setNoDataFound(true);
			throw se;
		} catch (IOException e) {

		}
		// After an IOException, t is still null.
		return t;
	}

	/**
	 * 
	 * @param path
	 * @return String
	 */
	public static String controlSep(String path) {
		// For example, "C:\data\store" becomes "C:/data/store/". A path that already ends in "/"
		// is returned unchanged.
		if(path.contains("\\")) {
			path = path.replace("\\", "/");
		}
		if(!path.endsWith("/")) {
			path = path + "/";
		}
		return path;
	}
}
