/*
 * Stores the datasets a service collected by running them through the configured loader modules,
 * then reports the run to the scheduler. initDBConf must be called first: it records the task id,
 * obtains a connection (from the pool, from setConnection, or in local mode from a local schema
 * handler found via ServiceLoader) and builds the DBConf with its checker and audit helpers.
 * importData uses that DBConf to load each dataset with every module, returns the pooled
 * connection, then submits audit statistics, cached log entries and a task status through the
 * scheduler's commander. flushResources closes the local schema handler, if any, and releases a
 * still-held pooled connection.
 */
package com.lorvitec.scheduler.task.service.saver;

import com.lorvitec.cpit.HostDetails;
import com.lorvitec.cpit.database.DatabaseConnectionManagerFactory;
import com.lorvitec.cpit.database.DatabaseConnectionManagerInterface;
import com.lorvitec.cpit.etl.DBConf;
import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.etl.DataSetList;
import com.lorvitec.cpit.etl.DefChecker;
import com.lorvitec.cpit.etl.LoggingHelper;
import com.lorvitec.cpit.etl.loader.Loader;
import com.lorvitec.cpit.etl.util.AuditStats;
import com.lorvitec.cpit.etl.util.AuditUtil;
import com.lorvitec.cpit.etl.util.CryptoUtil;
import com.lorvitec.cpit.etl.util.SysUtils;
import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.util.list.LimitedSizeLinkedList;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.util.text.SeparatedStringBuffer;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.scheduler.SchedulerInterface;
import com.lorvitec.scheduler.data.TaskStatus;
import com.lorvitec.scheduler.message.TaskRunMessage;
import com.lorvitec.scheduler.task.AbstractService;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * This class handles the operations needed to store the data collected by the service, either through the
 * configured loaders or in a local database.
 */
public class ServiceDataSaver
{
    /**
     * Relative to the process working directory; local databases are created here as
     * local_<taskid>.db.
     */
    public static final String DB_PATH = "../localdb/";

	protected ILogger logger;
	
	protected Properties prop;
	
	private DatabaseConnectionManagerInterface dbcm;
	
	/**
	 * When false and not in local mode, initDBConf fetches no pooled connection.
	 */
	private boolean hasDatabaseConnection = true;
	
	/**
	 * Set by setConnection so that neither importData nor flushResources releases a connection
	 * owned by the caller.
	 */
	private boolean hasExternallyProvidedConnection = false;
	
	private Connection conn = null;
	
	/**
	 * Set only by the constructor; when true, initDBConf uses a local database instead of the
	 * pool.
	 */
	private boolean runLocal = false;
	
	/**
	 * Set in initDBConf from the task id and used as the task id of the messages importData sends.
	 */
	private String serviceid;
	
	private Integer schedulerid;
	
	private SchedulerInterface scheduler;
	
	private AbstractService serviceInstance;
	
	private LocalSchemaHandlerInterface lschemaHandler = null;
	
	
	public ServiceDataSaver(ILogger log, Properties props, SchedulerInterface scheduler, AbstractService serviceInstance){
		this.logger = log;
		this.prop = props;
		this.scheduler = scheduler;
		this.serviceInstance = serviceInstance;
		
		if(props != null)
		{
			try	{
				String ln = props.getProperty("load.module.number");
				int lnum = Integer.parseInt(ln);
				// Looks for any module name containing seriesmessagel in any case; with
				// load.module.number=2 and load.2.module naming such a loader, the scan sets
				// runLocal on its second pass and stops.
				for(int i=1; i<=lnum; i++){
					String pname = "load.MODINDEX.module".replaceAll("MODINDEX", Integer.toString(i));
					String lname = props.getProperty(pname);
					if(StringTools.notEmpty(lname) && lname.toLowerCase().contains("seriesmessagel")){
						this.runLocal = true;	// load using series module will always run in local mode
						break;
					}
				}					
			}catch(NumberFormatException e){
				// A missing or non-numeric load.module.number lands here and leaves runLocal
				// false.
				logger.debug("[ServiceDataSaver] Cannot identify loader type.");				
			}
		}
	}

	/**
	 * Returns if there is a database connection.
	 */
	public boolean hasDatabaseConnection(){
		return hasDatabaseConnection;
	}

	/**
	 * Sets if there is a database connection.
	 */
	public void setHasDatabaseConnection(boolean hasDatabaseConnection){
		this.hasDatabaseConnection = hasDatabaseConnection;
	}

	/**
	 * Method setConnection. If a connection is already available pass it with this method to use it
	 */
	public void setConnection(Connection cn){
		this.conn = cn;
		this.hasExternallyProvidedConnection = true;
	}
	
	/**
	 * @return the schedulerid
	 */
	public Integer getSchedulerid()
	{
		return schedulerid;
	}

	/**
	 * @param schedId the schedulerid to set
	 */
	public void setSchedulerid(Integer schedId)
	{
		this.schedulerid = schedId;
	}

	public SchedulerInterface getScheduler(){
		return scheduler;
	}
	
	private LocalSchemaHandlerInterface getLocalSchemaImplementor(String path, String fileName, String srcid)
	{
		LocalSchemaHandlerInterface schemaldr = null;
		try
		{
		    ServiceLoader<LocalSchemaHandlerInterface> implem = ServiceLoader.load(LocalSchemaHandlerInterface.class);
		    // Takes the first registered provider; with none, next() throws NoSuchElementException
		    // and the catch substitutes the dummy handler.
		    schemaldr = implem.iterator().next(); 
		}
		catch(Exception e)
		{
			logger.warn("This could be a dev environment. Instantiating dummy local schema handler....");
			schemaldr = new DummyLocalSchemaHandler(); // this provides a dummy implementation for dev environment
		}
		// serviceid is already set here because initDBConf assigns it before calling this method.
		schemaldr.init(path, fileName, logger, srcid, serviceid, prop);
		
		return schemaldr ;
	}
	
	protected DBConf initDBConf(String taskid, String srcid, String runconfid, String schedulerid, String componentid)throws Exception
	{
		this.serviceid = taskid;
		
		DBConf cf = null;
		// Kept as the driver name when the connection was supplied externally or none is fetched.
		String driverName = "Oracle";
		if(!runLocal){
			// Fetches from the pool only when no connection is held, so a connection from
			// setConnection or an earlier call is reused.
			if(hasDatabaseConnection && conn == null){
				dbcm = DatabaseConnectionManagerFactory.getInstance();
				if(dbcm==null)throw new Exception("Cannot instantiate DatabaseConnectionManager");
		    	conn = dbcm.getConnection();
		    	driverName = dbcm.getDriverClassName();
			}			
		}else{
			File dir = new File(DB_PATH);
			if(!dir.exists())
				dir.mkdirs();
			// For a task id T7 this is ../localdb/local_T7.db.
			String dbl = DB_PATH+ "local_"+taskid+".db";
			
			lschemaHandler = getLocalSchemaImplementor(DB_PATH, "local_"+taskid+".db", srcid);
			conn = lschemaHandler.getDatabaseConnection();
	    	driverName = "jdbc:sqlite:";
			
			// A missing local connection is only logged; the DBConf is still built with a null
			// connection.
			if(conn==null){
				logger.error("Error connection to local database: "+ dbl);
			}
		}

		// One LoggingHelper is shared by DBConf, DefChecker and AuditUtil, and the configuration
		// is loaded before the checker and audit helper are attached.
		LoggingHelper internalLogger = new LoggingHelper(logger);
		cf = new DBConf(conn, driverName, taskid, srcid, runconfid, schedulerid, componentid);
		cf.setLoggingHelper(internalLogger);
		cf.setCryptoUtil(new CryptoUtil());
		cf.loadConf(prop);
		DefChecker dck = new DefChecker();
		dck.setLoggingHelper(internalLogger);
		dck.setConf(cf);
		cf.setDefChecker(dck);
		AuditUtil au = new AuditUtil();
		au.setConf(cf);
		au.setLoggingHelper(internalLogger);
		cf.setAuditUtil(au);
		
		return cf;
	}
	
	/**
	 * Imports data from DataSetList object. At the end of processing, submits additional information to the
	 * scheduler, such as loading info, task run logs and additional task runtime properties.
	 */
	public boolean importData(DataSetList dtl, DBConf cf){
		long startloadingtime = System.currentTimeMillis();
		long loadtime = -1;
		boolean successfullLoad = true;
		
		try{ //the connection will be released even if an exception happens
    		LoggingHelper internalLogger = new LoggingHelper(logger);
    		
    		Loader sink = null;
    		
    		ArrayList<DataSet> dslist = new ArrayList<DataSet>();
    		ArrayList<DataSet> objrel = new ArrayList<DataSet>();
    		// Datasets whose name starts with OBJREL, and those with no name, are moved to the end
    		// in their original order; [OBJREL_A, X, Y] is processed as X, Y, OBJREL_A.
    		for(int i=0; i<dtl.size(); i++)   // make objrel always last
    		{
    			DataSet dt = dtl.get(i);
    			if(dt.getName()!= null && !dt.getName().startsWith("OBJREL")) {
    				dslist.add(dt);
    			} else {
    				objrel.add(dt);
    			}
    		}
    		dslist.addAll(objrel);
    		
    		
    		String ln = cf.getProperty("load.module.number");
    		// A non-numeric count throws NumberFormatException out of this method after the
    		// finally block runs.
    		int lnum = Integer.parseInt(ln);
    		// Returning here still runs the finally block, so a pooled connection is released, but
    		// no audit or task-run report is sent.
    		if(lnum == -1) {
    			return successfullLoad;
    		}
    		
    		int datasetIndex = 0;
    		for(DataSet dt : dslist) {

    			cf.setProcessingDataset(dt, datasetIndex);
	    		// Each dataset passes through every module index from 1 to lnum, with a new loader
	    		// instance each time; null or empty module entries are skipped.
	    		for(int i=1; i<=lnum; i++) {
	    			String lmname = cf.getPropertyForMod(i, "load.MODINDEX.module");
	    			if(lmname != null && lmname.length() != 0) {
	    				try {
	    					logger.info("[ServiceDataSaver] Creating LOADER of type %s - loading dataset: %s", lmname, dt.getName());
	    					sink = (Loader) SysUtils.createInstance(lmname);
	    					logger.info("[ServiceDataSaver] ETL Engine: LOAD step number %s", i);
	    					sink.setLoggingHelper(internalLogger);
	    					// disconnect runs even if connect or load fails; a failure or error
	    					// status only marks the result false, and the remaining modules and
	    					// datasets are still loaded.
	    					try {
	    						sink.connect(i, cf);
	    						sink.load(dt);
	    					} finally {
		    					sink.disconnect();
	    					}
		    				if(sink.isErrorStatus()){
		    					successfullLoad = false;
		    				}
	    				} catch (Exception e) {
	    					logger.error(e, "[ServiceDataSaver] Execption detected during loading phase");
	    					successfullLoad = false;
	    				}
	    			}
	    		}
	    		// Clears each dataset once all modules have loaded it; failures while clearing are
	    		// ignored.
	    		try{dt.clear();}catch(Exception e){} //release resources
	    		datasetIndex++;
    		}
    		// Whole seconds, so 2500 ms gives 2.
    		loadtime = (System.currentTimeMillis() - startloadingtime)/1000;
    		
    		AuditUtil auditu = cf.getAuditUtil();
    		if(auditu!=null){
    			AuditStats stats = auditu.getEtlLoadedStats();
    			stats.setLoadElapsedTime(loadtime);
    			stats.setOverallElapsedTime(loadtime);
    			try {
    				// On a remote host the local summary is not written; the task-run message
    				// below carries the save-audit flag instead.
    				if(HostDetails.getInstance().isRemoteHost()){
    					
    				}else{
        				auditu.auditSummaryLoaderActions();
    				}
				}catch (Exception e) {
					logger.error(e, "Error saving loader audit statistics - serviceid:"+this.serviceid);
				}
    		}
		}finally{
			//close connection
			if(conn!=null && !hasExternallyProvidedConnection){
				// Only a connection taken from the pool is released here, and conn is cleared so
				// flushResources does not release it again; a local database connection is left
				// for flushResources.
				if(dbcm!=null){
					dbcm.releaseConnection(conn);
					conn = null;
				}
			}
		}
		
		//write the loading info entry
		AuditUtil auditu = cf.getAuditUtil();
		if(auditu!=null){
			AuditStats stats = auditu.getEtlLoadedStats();
			HashMap<String,String> auditStats = stats.getStatsAsMap();
			
			// The casts require the logger to be a Logger; the cached diagnostic entries are read
			// and the cache emptied, so the next run starts with none.
			LimitedSizeLinkedList<Logger.InnerLogEntry> logentries = ((Logger)logger).getCachedDiagnosticLogMessages();
			((Logger)logger).clearDiagnosticLogCache();
			
			//check simulation
			boolean taskExecutedInSimulation = false;
			String gensimulate = cf.getProperty("general.simulation");
			if(gensimulate!=null && Boolean.TRUE.toString().equalsIgnoreCase(gensimulate)){
				taskExecutedInSimulation = true;
			}
			
			//check current log file to add in task run info
			HashMap<String,String> addProps = null;
			if(serviceInstance!=null){
				String logFilePath = serviceInstance.getCurrentLogFile().getAbsolutePath();
				Date now = new Date();
				SeparatedStringBuffer listOfLogs = new SeparatedStringBuffer(";");
				// The list holds the current log file with the instance suffix for now and,
				// second, for the time addAndTruncAt gives one hour back, joined with semicolons.
				listOfLogs.append(logFilePath+Logger.formatLoggerAppenderForInstanceFileSuffix(serviceInstance.getLoggerKey(), now));
				now = DateTools.addAndTruncAt(now, Calendar.HOUR_OF_DAY, -1, Calendar.HOUR_OF_DAY);
				listOfLogs.append(logFilePath+Logger.formatLoggerAppenderForInstanceFileSuffix(serviceInstance.getLoggerKey(), now));
				addProps = new HashMap<String,String>();
				addProps.put("log.file.list", listOfLogs.toString());
			}
			
			// Any failure while reporting is only logged and does not change the value this method
			// returns.
			try{
				TaskRunMessage taskRun = new TaskRunMessage();
				taskRun.setTaskId(serviceid);
				taskRun.setStartDate(new Date());
				taskRun.setExitStatus("OK");
				taskRun.setStatus("RUNNING");
				taskRun.setSchedulerId(schedulerid);
				taskRun.setAuditStats(auditStats);
				taskRun.setLogentries(logentries);
				taskRun.setRunningInSimulation(taskExecutedInSimulation);
				taskRun.setAdditionalPropertiesToSave(addProps);
				taskRun.setSaveAuditStatistics(HostDetails.getInstance().isRemoteHost());

				if(logger.isDebugEnabled()){
					logger.debug("[ServiceDataSaver] Submitting insertTaskRunProperties request "+serviceid+ " -- "+taskRun.getStartDate()+ " -- "+addProps+" -- saveAudit: "+HostDetails.getInstance().isRemoteHost());
				}

				scheduler.getCommander().insertTaskRunProperties(taskRun);
				
				//extract exit code for task update
				String exitCode = "OK";
				// ERROR, FAIL or FAILED sets ERROR; WARNING or WARN sets WARNING unless ERROR is
				// already set, so the code never drops back; entries WARN, ERROR, WARN give ERROR.
				for (Logger.InnerLogEntry logentry : logentries)
				{
					if("ERROR".equalsIgnoreCase(logentry.level) || "FAIL".equalsIgnoreCase(logentry.level) || "FAILED".equalsIgnoreCase(logentry.level)){
						exitCode = "ERROR";
					}else if(("WARNING".equalsIgnoreCase(logentry.level) || "WARN".equalsIgnoreCase(logentry.level)) && (!"ERROR".equals(exitCode))){
						exitCode = "WARNING";
					}
				}
				
				TaskStatus ts = new TaskStatus();
				ts.setUpdateTaskRun(false);
				ts.setUpdateNextExec(true);
				ts.setTaskid(serviceid);
				ts.setExitcode(exitCode);
				ts.setStatus("RUNNING");
				ts.setTaskidparent(null);
				// Both times come from the current time at hour granularity; the next execution is
				// computed with a one-hour offset.
				ts.setLastexects(DateTools.truncAt(new Date(), Calendar.HOUR_OF_DAY));
				ts.setNextexects(DateTools.addAndTruncAt(new Date(), Calendar.HOUR_OF_DAY, 1, Calendar.HOUR_OF_DAY));
				scheduler.getCommander().updateTaskStatus(ts);
			}catch(Exception e){
				logger.error(e, "[ServiceDataSaver] Error updating taskrun entry (serviceid:%s)",serviceid);
			}
		}
		
		cf = null;
		
		// Empties the caller's DataSetList as well.
		dtl.clear();
		dtl = null;
		
		if(successfullLoad){
			logger.info("[ServiceDataSaver] Load executed correctly");
		}else{
			logger.error("[ServiceDataSaver] Load executed with errors. Check logs for additional details. (serviceid:%s)",serviceid);
		}
		
		return successfullLoad;
	}
	
	/**
	 * Method flushResources. It closes the local schema handler and releases the database connection to the pool
	 */
	public void flushResources(boolean disableDataCleaning)
	{
		try
		{
			// Each release step has its own try, so a failure closing the local handler still lets
			// the pooled connection be released.
			if(lschemaHandler != null)
			{
				lschemaHandler.closeConnection();
			}
		}
		catch(Exception e)
		{
			logger.error(e,"[ServiceDataSaver] Error closing local schema handler");
		}
		
		try
		{
			// Releases only a pool connection still held and not supplied by the caller; conn is
			// not cleared here.
			if(conn!=null && !hasExternallyProvidedConnection)
			{
				if(dbcm!=null)
				{
					dbcm.releaseConnection(conn);
				}				
			}
		}
		catch(Exception e)
		{
			logger.error(e,"[ServiceDataSaver] Error releasing connection to pool");			
		}
	}

}
