/*
 * Turns an uploader type name into a configured UploadManager. getUploader picks a class name by
 * exact, case-sensitive match on the type, and createInstance loads that class by reflection and
 * calls its public no-argument constructor. The new manager then reads its settings through
 * loadConfiguration. The SFTP type reuses the class that SCP uses and differs only by a flag
 * written into the properties.
 */
package com.lorvitec.scheduler.util.upload;

import java.lang.reflect.Constructor;
import java.util.Properties;

public class UploaderFactory {
		
		public static final String FS_UPLOADER = "FS";
		public static final String FTP_UPLOADER = "FTP";
		public static final String SCP_UPLOADER = "SCP";
		public static final String JMS_UPLOADER = "JMS";
		public static final String CIFS_UPLOADER = "CIFS"; //Common Internet File System
		public static final String WEBDAV_UPLOADER = "WEBDAV";
		public static final String SOAP_UPLOADER = "SOAP";
		/**
		 * SSH File Transfer Protocol (SSH FTP, SFTP)
		 */
		public static final String SFTP_UPLOADER = "SFTP";

		public static UploadManager getUploader(String type, Properties properties) throws Exception{

			UploadManager manager = null;

			if(FTP_UPLOADER.equals(type)){
				manager = (UploadManager)createInstance("com.lorvitec.scheduler.util.upload.FTPUploader");
			}

			if(SCP_UPLOADER.equals(type)){
				manager = (UploadManager)createInstance("com.lorvitec.scheduler.util.upload.SSHUploader");
			}
			
			if(SFTP_UPLOADER.equals(type)){
				manager = (UploadManager)createInstance("com.lorvitec.scheduler.util.upload.SSHUploader");
				// The flag is written into the caller's own Properties object before
				// loadConfiguration reads it, so it stays set there after the call.
				properties.setProperty("use.sftp", Boolean.TRUE.toString());
			}

			if(FS_UPLOADER.equals(type)){
				manager = (UploadManager)createInstance("com.lorvitec.scheduler.util.upload.FSUploader");
			}

			if(JMS_UPLOADER.equals(type)){
				manager = (UploadManager)createInstance("com.lorvitec.scheduler.util.upload.JMSUploader");
			}
			
			if(CIFS_UPLOADER.equals(type)){
				manager = (UploadManager)createInstance("com.lorvitec.scheduler.util.upload.CIFSUploader");
			}
			
			if(WEBDAV_UPLOADER.equals(type)){
				manager = (UploadManager)createInstance("com.lorvitec.scheduler.util.upload.WebDavUploader");
			}

			if(SOAP_UPLOADER.equals(type)){
				manager = (UploadManager)createInstance("com.lorvitec.scheduler.util.upload.SoapUploader");
			}

			// If no type matched, manager is still null here and this call throws a
			// NullPointerException.
			manager.loadConfiguration(properties);

			return manager;
		}

		private static Object createInstance(String className)throws Exception{


			try{

				Class<?> c = Class.forName(className);

				Constructor<?> con = c.getConstructor();

				// Exceptions from the constructor or from access checks are not caught below and
				// reach the caller through the throws clause.
				return con.newInstance();


			}catch(ClassNotFoundException e){

				throw e;

			}catch(NoSuchMethodException e){

				throw e;
			}
		}
}
