package com.lorvitec.scheduler.util.upload;

import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.util.PropertiesTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Performs an upload with the first engine configured in the given properties.
 */
public class UploadEngine {

		/**
		 * Separator between the engine name and the property name.
		 */
		private static final String DOT = ".";
		/**
		 * Common prefix of the uploader properties.
		 */
		public static final String PREEFIX = "uploader.";
		
		private ArrayList<String> listOfUploader;
		
		private Logger logger;
		
		public UploadEngine(){
			logger=Logger.getLogger(UploadEngine.class);
			this.init();
		}
		
		public UploadEngine(Logger log){
			logger=log;
			this.init();
		}
		
		/**
		 * List order is the priority: upload uses only the first engine here with configured
		 * properties. JMS is absent, so upload never picks it.
		 */
		private void init(){
			listOfUploader = new ArrayList<String>();
			listOfUploader.add("FS");
			listOfUploader.add("CIFS");
			listOfUploader.add("FTP");
			listOfUploader.add("SCP");
			listOfUploader.add("WEBDAV");
			listOfUploader.add("SOAP");
			listOfUploader.add("SFTP");
		}
		
		/**
		 * Uploads the files with the first engine that has properties configured.
		 * 
		 * @param files the local files to upload, keyed by their names
		 * @param props the properties needed in the upload
		 * @return <code>true</code> if upload has been performed with success,
		 *         <code>false</code> otherwise
		 */
		public boolean upload(HashMap<String, File> files, Properties props) {
			
			Properties currProp=null;
			UploadManager uploaderM=null;
			
			//the getOnlyNameMap removes prefix from the file name keeping only the name of the file.
			HashMap<String, File> files_with_no_prefix = getOnlyNameMap(files);
			
			// Only the first configured engine is tried. If it fails, the method returns false
			// without falling back to later engines.
			for(String uploader : this.listOfUploader) {
			
				// For "SFTP" the prefix is "uploader.sftp.", so a key such as "uploader.sftp.host"
				// is what the manager later reads as "host".
				currProp=PropertiesTools.removePrefix(props, UploadEngine.getPropertyPrefix(uploader));
				
				// A null or empty result means this engine is not configured, so it is skipped.
				if((currProp!=null) && (currProp.size()>0)) {
					
					try {
						logger.info("Performing "+uploader+" upload...");
						uploaderM = UploaderFactory.getUploader(uploader,currProp);
						uploaderM.setLogger(logger);
						uploaderM.upload(files_with_no_prefix);
						logger.info("Upload completed");
						return true;
					} catch (Exception e) {
						logger.error(e,"Cannot perform upload with engine: "+uploader);
						return false;
					}
				}
			}
			// No engine had properties, so nothing was uploaded.
			return false;
		}
		
		/**
		 * Rebuilds the map keyed by the bare file names, without their paths.
		 * 
		 * @param files the files keyed by their paths
		 * @return the files keyed by their names
		 */
		private HashMap<String, File> getOnlyNameMap(HashMap<String, File> files) {
			HashMap<String, File> ret = new HashMap<String, File>();
			for(String fn : files.keySet()) {
				File f = files.get(fn);
				// The last "/" wins. A backslash is used only when there is no slash, so
				// "a/b\c.txt" becomes "b\c.txt".
				int last = fn.lastIndexOf("/");
				if(last==-1) {
					last = fn.lastIndexOf("\\");
				}
				// With no separator, -1 becomes 0 and the whole key is kept.
				last++;
				String fname = fn.substring(last, fn.length());
				
				// Keys with the same bare name collide. Only one file survives, and which one
				// depends on HashMap iteration order.
				ret.put(fname, f);
			}
			return ret;
		}
		
		
		/**
		 * Builds the prefix in the properties taking into account that a dot
		 * separates the engine and the property name.
		 * 
		 * @param uploader the engine name
		 * @return the prefix for the properties
		 */
		public static String getPropertyPrefix(String uploader){
			
			if(uploader!=null){
				return PREEFIX+uploader.toLowerCase()+DOT;
			}
			
			// A null engine name gives a null prefix.
			return null;
		}
}
