package com.lorvitec.scheduler.task.service.saver;

import com.lorvitec.cpit.logger.ILogger;

import java.sql.Connection;
import java.util.Properties;

/**
 * Interface that permits to extend the definition of a local database.
 * The ServiceDataSaver will use this interface to instantiate a local schema implementor responsable to handle
 * the structure and the DDL commands if needed.
 */
public interface LocalSchemaHandlerInterface
{

	/**
	 * Method init. Initialize the instance with the parameters required for the operations
	 * @param path - the path where the database is
	 * @param name - the name of the database
	 * @param log - the logger instance to use
	 * @param srcid - the source id that is managed in this instance
	 * @param serviceid - the overall service id handled by this instance
	 * @param etlprops - the etl service properties configured for the task (all prefix_* properties)
	 */
	public void init(String path, String name, ILogger log, String srcid, String serviceid, Properties etlprops);
	
	/**
	 * Method getDatabaseConnection
	 * @return Connection - the database connection still open and ready to be used
	 */
	public Connection getDatabaseConnection();
	
	/**
	 * Method closeConnection - the connection and free the resources used by this instance
	 */
	public void closeConnection();
}
