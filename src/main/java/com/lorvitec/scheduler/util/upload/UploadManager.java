package com.lorvitec.scheduler.util.upload;

import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

/**
 * Base for all engines. loadConfiguration fills the fields from properties whose engine prefix is
 * already removed.
 */
public abstract class UploadManager {

	public static final String ONE = "1";

	public static final String TRUE = Boolean.TRUE.toString();

	public static final String HOST = "host";

	public static final String PASSWORD = "password";

	public static final String USERNAME = "username";

	public static final String REMOTE_FOLDER = "remote.folder";

	public static final String TASK_EXEC_ID = "task.exec.id";

	public static final String SEND_LOCATION = "jms.send.data";

	public static final String SSL = "ssl";

	public static final String PORT = "port";

	// CIFS workgroup
	public static final String CIFS_WORKGROUP = "workgroup";

	/**
	 * Constant containing the operation status.
	 */
	public static final String OPERATION_STATUS = "operation.status";

	/**
	 * Constant for OK return.
	 */
	public static final int RETURN_OK_VALUE = 0;

	/**
	 * The logger.
	 */
	protected Logger logger = Logger.getLogger(UploadManager.class);

	/**
	 * The properties used for the settings.
	 */

	protected Properties props;

	/**
	 * The host used for the upload.
	 */
	protected String host;

	/**
	 * The username used for the upload.
	 */
	protected String username;

	/**
	 * The password used for the login and the upload.
	 */
	protected String password;

	/**
	 * The remote directory used for the upload.
	 */
	protected String remoteFolder;

	/**
	 * It indicate if the Ssl should be used.
	 */
	protected boolean useSsl = false;

	/**
	 * The port used for the upload.
	 */
	protected String port;

	/**
	 * Loads configuration properties.
	 * 
	 * @param properties
	 *            the properties
	 */
	public void loadConfiguration(Properties properties) {

		// Null properties are only logged and leave every field unchanged.
		if (properties != null) {

			this.props = properties;

			// Absent keys keep earlier values, so loading twice merges the two configurations.
			if (properties.containsKey(UploadManager.HOST)) {
				// The cast throws ClassCastException if a non-String value was stored under this
				// key.
				this.host = (String) properties.get(UploadManager.HOST);
			}
			if (properties.containsKey(UploadManager.USERNAME)) {
				this.username = (String) properties.get(UploadManager.USERNAME);
			}
			if (properties.containsKey(UploadManager.PASSWORD)) {
				this.password = (String) properties.get(UploadManager.PASSWORD);
			}
			if (properties.containsKey(UploadManager.PORT)) {
				this.port = (String) properties.get(UploadManager.PORT);
			}
			if (properties.containsKey(UploadManager.REMOTE_FOLDER)) {
				this.remoteFolder = (String) properties.get(UploadManager.REMOTE_FOLDER);
				// Normalised with a trailing slash: "out\data" becomes "out/data/".
				this.remoteFolder = buildPath(this.remoteFolder, true);
			}

			if (properties.containsKey(UploadManager.SSL)) {
				String value = properties.getProperty(UploadManager.SSL);

				// Only the exact values "true" or "1" enable SSL; "TRUE" or "yes" do not. A
				// missing or other value never resets a previous true.
				if (!StringTools.isEmpty(value)
						&& (Boolean.TRUE.toString().equals(value) || UploadManager.ONE.equals(value))) {

					this.useSsl = true;
				}

			}

		} else {

			this.logger.error("[Upload Manager] Configuration properties are null.");

		}
	}

	/**
	 * Setter method for the logger attribute.
	 * 
	 * @param log
	 *            the log to set
	 */
	public void setLogger(Logger log) {
		this.logger = log;
	}

	/**
	 * Perform the upload.
	 * 
	 * @param fileList
	 *            the list of files to submit
	 * @throws Exception
	 *             if something goes wrong
	 */
	public abstract void upload(HashMap<String, File> fileList) throws Exception;

	/**
	 * Replaces backslashes with slashes and optionally appends a trailing slash.
	 * 
	 * @param path
	 *            the path to normalise
	 * @param addEndSlash
	 *            whether a trailing slash must be added
	 * @return the normalised path
	 */
	protected static String buildPath(String path, boolean addEndSlash) {

		// path must not be null. Example: "a\b" with addEndSlash gives "a/b/".
		String newPath = path;

		while (newPath.contains("\\")) {
			newPath = newPath.replace("\\", "/");
		}

		if ((!newPath.endsWith("/")) && (addEndSlash)) {
			newPath += "/";
		}

		return newPath;
	}

}
