package com.lorvitec.scheduler.task;

import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.error.ErrorCodeSolver;
import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.util.text.FileBackwardReader;
import com.lorvitec.cpit.util.text.SimpleReplacer;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.scheduler.SchedulerInterface;
import com.lorvitec.scheduler.ServiceExecutorInterface;
import com.lorvitec.scheduler.util.SchedulerExit;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Base class for a scheduled service made of a periodic data extraction (service) and an optional
 * periodic saver. Periods are in milliseconds; the default service period is 15 minutes and the
 * saver is disabled by default.
 */
public abstract class AbstractService {

	/**
	 * A saver period of -1 means the saver is disabled.
	 */
	protected static final long DISABLED_PERIOD 		= -1L;
	protected static final long SAVER_DELAY_TIME 		= 10 * 60 * 1000L; // 10 minutes. 
	protected static final long DEFAULT_SERVICE_PERIOD 	= 15 * 60 * 1000L; // 15 minutes. 
	
	// A service that hasn't been executed at least for the period multiplied by 3, it will raise an error.
	private static final int GRACEFUL_WARNING_GUARD_PERIOD 	= 3;
			
	// Constant for properties
	public static final String SERVICE_MODULE 				= "service.module";
	public static final String SERVICE_PERIOD 				= "service.period";
	public static final String SAVER_PERIOD 				= "saver.period";
	public static final String SAVER_DELAY 					= "saver.delay";
	public static final String SAVER_GEN_SIMULATION 		= "general.simulation";
	public static final String LOGLEVEL_PROP 				= "general.log.level";
	
	public static final String SERVICEID 					= "serviceid";
	
	/**
	 * Identifies the task/serviceid
	 */
	protected java.lang.Integer serviceid;
	
	// execution periods in milliseconds
	protected Long serviceperiod 	= DEFAULT_SERVICE_PERIOD; // by default is 15 minutes
	protected Long saverperiod 		= DISABLED_PERIOD; 		// by default saver is disabled
	protected Long saverdelay 		= SAVER_DELAY_TIME;
	
	protected java.lang.Integer schedulerid;
	protected java.lang.Integer componentid;
	protected java.lang.Integer componenttypeid;
	
	// properties handled by this service execution
	protected Properties props; 		// Property list already applied to SimpleReplacer
	protected Properties propsNotResolved; // Property list not yet applied to SimpleReplacer
	
	protected SchedulerInterface scheduler;
	
	/** Service Executor that launched this task **/
	protected ServiceExecutorInterface serviceExecutor;
	 
	protected boolean recoveryMode 	= false;
	protected boolean stopped 		= false;
	protected boolean killed 		= false; 
	protected boolean simulationMode 	= false;
	
	protected java.lang.Integer taskpsetid;
	protected java.lang.Integer srcid;
	
	// properties related to the service execution time
	protected Long lastServiceRun 	= -1L;
	protected Long lastSaverRun 		= -1L;
	
	// skip service if previous execution wasn't started before this date
	protected Long skipServiceUntil = -1L;
	
	// skip saver if previous execution wasn't started before this date
	protected Long skipSaverUntil = -1L;
	
	private Object SYNC=new Object();
	
	private ScheduledFuture<?> serviceThread = null; 
	private ScheduledFuture<?> saverThread 	= null; 
	private Future<?> initializationThread 	= null; 
	
	/**
	 * Create a new runnable for the service execution.
	 */
	public Runnable getNewServiceThreadInstance() { 
		return new ServiceThread(); 
	}
	
	public Runnable getNewSaverThreadInstance() { 
		return new SaverThread(); 
	}
	
	public Runnable getNewInitializationThreadInstance() { 
		return new InitializationThread(); 
	}
	
	/**
	 * Both flags must be cleared before a restart, since serviceRun() and saverRun() do nothing
	 * while either one is set.
	 */
	public void resetInnerState(){
		stopped = false;
		killed = false;
	}
	
	/**
	 * Return the last service execution time.
	 */
	public Long getLastServiceRun() {
		return lastServiceRun;
	}

	/**
	 * Return the last saver execution time.
	 */
	public Long getLastSaverRun() {
		return lastSaverRun;
	}
	
	/**
	 * If this service was running in the past, check if some service
	 * may be considered stuck and not properly scheduled.
	 */
	public boolean checkServicePollTime() {		
		// start/recently restarted
		if(lastServiceRun == -1) return true;
		
		long now = System.currentTimeMillis();
		
		// Example: with a 15 minute period, an alert is raised once more than 45 minutes have
		// passed since the last start.
		if(now - lastServiceRun > GRACEFUL_WARNING_GUARD_PERIOD * serviceperiod) {
			logServiceExecutionProblems(false);
			return false;
		}
		
		// lastSaverRun stays at -1 until the saver first runs, so the saver check is skipped
		// before that.
		if(lastSaverRun > 0 && (now - lastSaverRun > GRACEFUL_WARNING_GUARD_PERIOD * saverperiod)) {
			logServiceExecutionProblems(true);
			return false;
		}
		return true;
	}


	/**
	 * Log the error and prepare warning message.
	 * @param isSaver
	 */
	private void logServiceExecutionProblems(boolean isSaver) {
		
		// The earlier "prop.subcomponents" value is restored in the finally block, or removed if
		// there was none. taskName and schedulerid are cleared so this alert's context does not
		// stay on later log lines.
		Object subCompos = null;
		try {
			subCompos = logger.getProperty("prop.subcomponents");
			logger.removeProperty("prop.subcomponents");
			
			logger.setSubcomponent("taskid", serviceid);
			logger.putProperty("taskName", getServiceName());
			if(schedulerid != null) {
				logger.putProperty("schedulerid", new java.math.BigDecimal(schedulerid));
			}else {
				logger.removeProperty("schedulerid");
			}
			
			
			StringBuilder strMsg 	= new StringBuilder(); 
			strMsg.append("Service ").append(serviceid);
			if(!isSaver) {
				strMsg.append(" has detected a problem in data extration. ");
			}else {
				strMsg.append(" has detected a problem in data saving into BCO. ");
			}
			strMsg.append(" Please verify service status.");			
			logger.alert(ErrorCode.ETL_EXECUTION_TOO_LONG, ErrorCode.ErrCodeComps.SCHEDULER, strMsg.toString());
		}finally {
			if(subCompos==null){
				logger.removeProperty("prop.subcomponents");
			}else{
				logger.putProperty("prop.subcomponents",subCompos);
			}
			logger.removeProperty("taskName");
			logger.removeProperty("schedulerid");
		}
	}
	
	//--------------------------------------------------------------
	// Logger Handling
	//--------------------------------------------------------------
	
	protected Logger logger;
	private String loggerKey; 
	private File    loggerFile; // Logging for this task will be stored in this file.

	public String getLoggerKey() {
		return loggerKey;
	}
	
	public File getCurrentLogFile(){
		return loggerFile;
	}
	
	//--------------------------------------------------------------
	
	/**
	 * Initialize this instance.
	 * <p>Override this class to initialize your service task.
	 */
	public void init(Properties props)
	{	
		// create the specific logger for this service
		loggerKey = "service"+serviceid;
		String loglevel=null;
		if(props!=null){
			// The level defaults to "1". Only 5 (DEBUG) and 10 (ALL) set a level, and other or
			// non-numeric values leave it null.
			String lpar = props.getProperty(LOGLEVEL_PROP,Long.toString(1L));
			try{
				long logln = Long.parseLong(lpar);
				
				if(logln == 5L){
					loglevel="DEBUG";
				}
				if(logln == 10L){
					loglevel="ALL";
				}
			}catch (Exception e) {
				//noop
			}
		}
		String loggerFileName = Logger.loadLoggerAppenderForInstance(loggerKey,"scheduler",loglevel,true);
		loggerFile = new File(loggerFileName);
		
		logger = Logger.getLogger(loggerKey);
		
		// enable caching
		logger.enableDiagnosticLogCaching();
				
		logger.info("-- initializing service "+serviceid+" -----------------------");
		
		// check that properties are not null
		if(props == null){
			// An empty set is used instead, so every setting below falls back to its default.
			logger.info("Detected null properties for service id "+serviceid);
			props = new Properties();
		}
		
		if(logger.isDebugEnabled())
			logger.debug("service: "+serviceid+" - recoveryMode: "+recoveryMode);
		// Keeps the caller's original properties. this.props gets a copy with every value passed
		// through SimpleReplacer.
		propsNotResolved = props;
		// prepare properties replacement
		SimpleReplacer sr = new SimpleReplacer();
		
		// apply replacements to all properties
		Properties replacedprops = new Properties();
		Enumeration i;
		if(props != null)
		{
			for (i=props.keys(); i.hasMoreElements(); )
			{
				String key=(String)i.nextElement();
				String value=props.getProperty(key);
				value=sr.replace(value);
				replacedprops.setProperty(key, value);
			}
		}
		this.props = replacedprops;
				
		// Periods are read from the unreplaced properties. A non-numeric value throws
		// NumberFormatException out of init().
		String serviceper = props.getProperty(SERVICE_PERIOD, Long.toString(DEFAULT_SERVICE_PERIOD));
		serviceperiod = Long.parseLong(serviceper);
		String saverper = props.getProperty(SAVER_PERIOD, Long.toString(DISABLED_PERIOD));
		saverperiod = Long.parseLong(saverper);
		saverper = props.getProperty(SAVER_DELAY, Long.toString(SAVER_DELAY_TIME));
		saverdelay = Long.parseLong(saverper);
		
		// check simulation 
		String simulation = props.getProperty(SAVER_GEN_SIMULATION); 
		// Only "true", in any case, turns simulation on, and nothing here turns it off again.
		if (!StringTools.isEmpty(simulation) && Boolean.TRUE.toString().equalsIgnoreCase(simulation)){
			logger.report("Service is in SIMULATION mode.");
			simulationMode = true;
		}
		
		// set the service name to logger 		
		logger.putProperty("taskName", getTaskName());
		
		if(schedulerid != null) {
			logger.putProperty("schedulerid", new java.math.BigDecimal(schedulerid));
		}else {
			logger.removeProperty("schedulerid");
		}
	}

	protected String getTaskName() {
		try {
			// Returns an empty name instead of failing whenever any link in the lookup is missing
			// or throws.
			if(scheduler==null) return "";
			if(serviceid==null) return "";
			if(scheduler.getCommander()==null) return "";
			if(scheduler.getCommander().getTask(serviceid, false)==null) return "";
			return scheduler.getCommander().getTask(serviceid, false).getName();
		}catch (Exception e) {
			logger.debug("Impossible to retrieve task name \nException:"+StringTools.getStacktrace(e));
			return "";
		}
	}
	
	
	/**
	 * Configure this instance.
	 * <p>Override this class to initialize your service task.
	 */
	public abstract void configure();
	
	
	/**
	 * Implement the service to collect data.
	 */
	public abstract void serviceImpl()
		throws Exception;
	
	/**
	 * Implement the saver of data.
	 */
	public abstract void saverImpl()
		throws Exception;
	
	
	/** Stopping the Task **/
	public abstract void doStop();
	
	/**
	 * Stops the execution of this task.
	 */
	public void stop() { 		
		logger.info("Stopping service id "+serviceid);
		// Set before cancelling, so a run that fires in the meantime sees the flag in serviceRun()
		// and does nothing.
		stopped = true;
		// cancel the scheduling
		stopScheduling(false);
		// task-specific execution
		doStop(); 
	}
	
	/** Killing the task **/
	public abstract void doKill();
	
	/**
	 * Kill a service, interrupting its running executions.
	 */
	public void kill() throws Exception {
		logger.info("Killing service id "+serviceid);
		killed = true; 	
		// cancel the scheduling
		stopScheduling(true);
		// task-specific execution
		doKill(); 
	}

	/**
	 * interrupt is true only for kill(), so stop() lets an execution already in progress finish.
	 */
	private void stopScheduling(boolean interrupt) {
		if(serviceThread!=null) {
			serviceThread.cancel(interrupt);
			serviceThread = null;
		}
		if(saverThread!=null) {
			saverThread.cancel(interrupt);
			saverThread = null;
		}
		if(initializationThread!=null) {
			// Cancel only an initialization that is still pending or running.
			if(!initializationThread.isCancelled() && !initializationThread.isDone()) {
				initializationThread.cancel(interrupt);
			}
			initializationThread = null;
		}
		// Resetting to -1 makes the next start count as a first run, and checkServicePollTime()
		// reports OK until then.
		synchronized (SYNC){
			lastServiceRun = -1L;
		}
	}
	
	/**
	 * Task configuration execution.
	 */
	protected final void initializeService() {
		this.configure();
	}
	
	/**
	 * Task implementation execution.
	 */
	protected final void serviceRun() {
		// After stop or kill a run does nothing, and the counters are not increased either.
		if(!isStopped() && !isKilled()){
			serviceExecutor.increaseServiceCounters(serviceid);
			logger.debug(serviceExecutor.getServiceStatusObject(serviceid).toString());
			
			// Exceptions from serviceImpl() are alerted and swallowed, so later runs still go
			// ahead. An Error reaches handleError() through run().
			try {
				this.serviceImpl();
			}catch (Exception e) {
				// alert no data collected, alert for SYSTEM
				logger.alert(ErrorCode.ETL_SERVICE_DATA_EXTRACTION_ERROR, ErrorCode.ErrCodeComps.SCHEDULER, 
						"Detected error during service "+serviceid+" data extraction: "+StringTools.getStacktrace(e));
			}
		}
	}
	
	/**
	 * Task implementation execution.
	 */
	protected final void saverRun() {
		
		if(!isStopped() && !isKilled()){ 
			serviceExecutor.increaseSaverCounters(serviceid);

			// Same handling as serviceRun(), with a data load alert instead.
			try {
				this.saverImpl();			
			}catch (Exception e) {
				// alert no data collected, alert for SYSTEM
				logger.alert(ErrorCode.ETL_SERVICE_DATA_LOAD_ERROR, ErrorCode.ErrCodeComps.SCHEDULER, 
						"Detected error during service "+serviceid+" data saving to BCO database: "+StringTools.getStacktrace(e));
			}
		}
	}
	
	
	public java.util.Vector<String> getLog(int lines, HashMap<String, String> additionalProperties) throws Exception{
		int startFromLine = 0;
		if(additionalProperties!=null && additionalProperties.containsKey("chunkStartAt")){
			// A non-numeric chunkStartAt throws NumberFormatException to the caller.
			startFromLine = Integer.parseInt(additionalProperties.get("chunkStartAt"));
		}
		boolean useHead = false;
		if(additionalProperties!=null && additionalProperties.containsKey("headLogMode")){
			if(Boolean.parseBoolean(additionalProperties.get("headLogMode"))){
				useHead = true;
			}
		}		
		
		File logFileRequested = null;
		if(additionalProperties!=null && additionalProperties.containsKey("logFile")){
			logFileRequested = new File(additionalProperties.get("logFile"));
		}
		if(logger.isDebugEnabled()) {
			logger.debug("[SERVICE LOG] INNER: "+logFileRequested+" -- loggerFile: "+this.loggerFile.getAbsolutePath());
			logger.debug("[SERVICE LOG] startFromLine: "+startFromLine+" -- lines: "+lines);
		}
		// A requested file is used only if it exists and lies under the service log directory.
		// Otherwise the service's own log file is read. The method returns null when neither
		// exists.
		if(logFileRequested != null && logFileRequested.exists() && isInLogDirectory(logFileRequested)){
			if(useHead) {
				return FileBackwardReader.head(logFileRequested, lines, startFromLine);
			}else {
				return FileBackwardReader.tailWithStartPoint(logFileRequested, startFromLine, lines);
			}
		}else if(loggerFile.exists()){
			if(useHead) {
				return FileBackwardReader.head(loggerFile, lines, startFromLine);
			}else {
				return FileBackwardReader.tailWithStartPoint(loggerFile, startFromLine, lines);
			}
		}
		return null;
	}
	
	/** Tell whether the given file lies inside the directory of this service log file **/
	private boolean isInLogDirectory(File requested) throws IOException {
		if(loggerFile == null) return false;
		File base = loggerFile.getAbsoluteFile().getParentFile();
		if(base == null) return false;
		// Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
		// separator stops a sibling such as "logs2" from matching base "logs".
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return requested.getCanonicalPath().startsWith(basePath);
	}
	  
	
	private enum ServiceThreadType {
		SERVICE, SAVER;
	}
	
	/**
	 * Define the service execution behavior.
	 */
	private class ServiceThread implements Runnable {
		/**
		 * Large negative value, so the lateness check below never skips a run when no future has
		 * been set.
		 */
		private static final long NOT_AVAILABLE_DELAY = -999999999L;
		private static final long GUARD_PERIOD = 60 * 1000L;
		
		private long getExecutionTimeDelay() {
			if(serviceThread==null) return NOT_AVAILABLE_DELAY;
			// Negated so that a positive value is how many milliseconds after its scheduled time
			// this run began.
			return (-1 * serviceThread.getDelay(TimeUnit.MILLISECONDS));
		}
		
	 
		public void run() { 
			try {
				long executionTimeDelay = getExecutionTimeDelay();
				// SYNC is also held by InitializationThread while configure() runs, so this check
				// waits for configuration to finish.
				synchronized (SYNC) {
					Long now = System.currentTimeMillis();
					// this is the first run. It is consindered OK.
					if(lastServiceRun == -1) {
						lastServiceRun = now;
					}else {
						if(now < skipServiceUntil - GUARD_PERIOD) {
							logger.info("Service ["+ serviceid +"] was started before the guard period. Return.");
							return;
						}
						// A run that starts more than one minute after its scheduled time is
						// dropped, so delayed runs do not pile up behind each other.
						if(executionTimeDelay > 0 && executionTimeDelay > GUARD_PERIOD) {
							logger.info("Service ["+ serviceid +"] was started before the guard period (executionTimeDelay: "+executionTimeDelay
									+"ms). Return.");
							return;
						}
						// update the time to this execution (rather then the end)
						lastServiceRun = now;
					}
				}
				 

				// The logger context is set again on every run, since the same logger also takes
				// the context set in init() and in alerts.
				logger.setSubcomponent("taskid", serviceid);
				// set the service name to logger 		
				logger.putProperty("taskName", getServiceName());
				if(schedulerid != null) {
					logger.putProperty("schedulerid", new java.math.BigDecimal(schedulerid));
				}else {
					logger.removeProperty("schedulerid");
				}

				logger.info("Starting service ["+ serviceid +"] - execTimeDelay: "+executionTimeDelay+"ms");
				
				serviceRun();
				
				logger.info("... end service ["+ serviceid +"]");
				
				// align execution to be always in threadSafe mode with tolerance
				skipServiceUntil = lastServiceRun;
				Long now = System.currentTimeMillis();
				while(skipServiceUntil < now) {
					skipServiceUntil += serviceperiod;
				}
				skipServiceUntil -= GUARD_PERIOD; //allow some threshold
			}catch (Throwable th) {
				// Catching Throwable keeps the exception from escaping run(), because a periodic
				// task that throws is never run again by its executor.
				handleError(ServiceThreadType.SERVICE, th);
			}
		} 
	}
	
	private class InitializationThread implements Runnable {
		public void run() { 
			try {
				logger.setSubcomponent("taskid",serviceid);
				
				// set the service name to logger 		
				logger.putProperty("taskName", getServiceName());
				
				if(schedulerid != null) {
					logger.putProperty("schedulerid", new java.math.BigDecimal(schedulerid));
				}else {
					logger.removeProperty("schedulerid");
				}
				logger.info("Starting service ["+ serviceid +"] initialization");
				
				synchronized (SYNC) {
					initializeService();
				}

				logger.info("Service ["+ serviceid +"] initialization done");				
			}catch (Throwable th) {
				// Initialization failures are reported under the SERVICE type.
				handleError(ServiceThreadType.SERVICE, th);
			}
		} 
	}
	
	/** Return the name of the logging service name **/
	protected String getServiceName() {
		try {
			if(scheduler==null) return "";
			if(serviceid==null) return "";
			if(scheduler.getCommander()==null) return "";
			if(scheduler.getCommander().getTask(serviceid, false)==null) return "";
			// Same lookup as getTaskName(), with the task id appended.
			return scheduler.getCommander().getTask(serviceid, false).getName()+" (taskid:"+serviceid+")";
		}catch (Exception e) {
			logger.debug("Impossible to retrieve task name \nException:"+StringTools.getStacktrace(e));
			return "";
		}
	}
	 
	private class SaverThread implements Runnable {
		
		public void run() { 
			try {
				synchronized (SYNC) {
					Long now = System.currentTimeMillis();
					// this is the first run. It is consindered OK.
					if(lastSaverRun == -1) {
						lastSaverRun = now;
					}else {
						// The first saver run is always accepted. Later ones are dropped if they
						// start more than a minute before skipSaverUntil.
						if(now < skipSaverUntil - ServiceThread.GUARD_PERIOD) {
							logger.info("Saver ["+ serviceid +"] was started before the guard period. Return.");
							return;
						}
						// update the time to this execution (rather then the end)
						lastSaverRun = now;
					}
				}

				logger.setSubcomponent("taskid",serviceid);
				// set the service name to logger 		
				logger.putProperty("taskName", getServiceName());
				if(schedulerid != null) {
					logger.putProperty("schedulerid", new java.math.BigDecimal(schedulerid));
				}else {
					logger.removeProperty("schedulerid");
				}
				logger.info("Starting saver ["+ serviceid +"]...");
				
				saverRun();
				
				logger.info("... end saver ["+ serviceid +"]");			
				
				// align execution to be always in threadSafe mode with tolerance
				skipSaverUntil = lastSaverRun;
				Long now = System.currentTimeMillis();
				while(skipSaverUntil < now) {
					skipSaverUntil += saverperiod;
				}
				skipSaverUntil -= ServiceThread.GUARD_PERIOD; //allow some threshold
			}catch (Throwable th) {
				handleError(ServiceThreadType.SAVER, th);
			}
		} 
	}
	
	/** Manage error that happen during thread execution **/
	private void handleError(ServiceThreadType type, Throwable th) {
		
		// Any Error other than LinkageError is alerted and then shuts down the scheduler. If the
		// alert itself fails, the text goes to standard output.
		if(th instanceof Error
				&& !(th instanceof java.lang.LinkageError) ){
			// error error error
			java.lang.System.gc();
			try{
				logger.alert(ErrorCode.FAIL_DUE_UNKNOWN_PROBLEM, ErrorCode.ErrCodeComps.SCHEDULER, 
						"Critical error deteced during task "+serviceid+" execution: "+StringTools.getStacktrace(th));
			}catch (Exception e) {
				System.out.println("Critical error deteced during task "+serviceid+" execution: "+StringTools.getStacktrace(th));
			}
			SchedulerExit.killScheduler(th);
		}		
		
		// in case of LinkageError per ServiceThread do not kill the application
		if(th instanceof java.lang.LinkageError){
			logger.error(ErrorCode.SCHEDULER_LINKAGE_ERROR, th, "LinkageError occurred during execution of service "+serviceid);
		}else{
			ErrorCode fatalError = ErrorCodeSolver.getErrorCodeFromMessage(ErrorCode.ErrCodeComps.SYSTEM_TASK, StringTools.getStacktrace(th));
			// When the code found from the stack trace is not a failure, it falls back to
			// FAIL_DUE_UNKNOWN_PROBLEM.
			if(!fatalError.isFailure()) fatalError = ErrorCode.FAIL_DUE_UNKNOWN_PROBLEM; 
			
			String logline ="";
			if(type==ServiceThreadType.SAVER) {
				logline ="Unrecoverable error in SaverThread - serviceid: "+serviceid;					
			}else {
				logline ="Unrecoverable error in ServiceThread - serviceid: "+serviceid;
			}
			logger.alert(fatalError, ErrorCode.ErrCodeComps.SCHEDULER, logline);
			logger.error(fatalError, th, logline);
		}
	}
	
	public java.lang.Integer getServiceid() {
		return serviceid;
	}

	public void setServiceid(java.lang.Integer serviceid) {
		this.serviceid = serviceid;
	}

	public java.lang.Integer getSchedulerid() {
		return schedulerid;
	}

	public void setSchedulerid(java.lang.Integer schedulerid) {
		this.schedulerid = schedulerid;
		
	}

	public java.lang.Integer getComponentid() {
		return componentid;
	}

	public void setComponentid(java.lang.Integer componentid) {
		this.componentid = componentid;
	}

	public java.lang.Integer getComponenttypeId() {
		return componenttypeid;
	}

	public void setComponenttypeId(java.lang.Integer componenttypeid) {
		this.componenttypeid = componenttypeid;
	}

	public SchedulerInterface getScheduler() {
		return scheduler;
	}

	public void setScheduler(SchedulerInterface scheduler) {
		this.scheduler = scheduler;
	}

	public Long getServiceperiod() {
		return serviceperiod;
	}
	public void setServiceperiod(Long serviceperiod) {
		this.serviceperiod = serviceperiod;
	}

	public Long getSaverperiod() {
		return saverperiod;
	}
	
	public void setSaverperiod(Long saverperiod) {
		this.saverperiod = saverperiod;
	}

	public void setServiceThread(ScheduledFuture<?> serviceThread) {
		this.serviceThread = serviceThread;
	}

	public void setSaverThread(ScheduledFuture<?> saverThread) {
		this.saverThread = saverThread;
	}
	
	public void setInitializationThread(Future<?> initTh) {
		this.initializationThread = initTh;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public boolean isKilled() {
		return killed;
	}

	public void setKilled(boolean killed) {
		this.killed = killed;
	}

	public boolean isRecoveryMode() {
		return recoveryMode;
	}

	public void setRecoveryMode(boolean recoveryMode) {
		this.recoveryMode = recoveryMode;
	}

	public Integer getTaskpsetid() {
		return taskpsetid;
	}

	public void setTaskpsetid(Integer taskpsetid) {
		this.taskpsetid = taskpsetid;
	}

	public Integer getSrcid() {
		return srcid;
	}

	public void setSrcid(Integer srcid) {
		this.srcid = srcid;
	}
	
	public void setServiceExecutor(ServiceExecutorInterface serviceExecutor) {
		this.serviceExecutor = serviceExecutor;
	}

	/**
	 * @return the saverdelay
	 */
	public Long getSaverdelay() {
		return saverdelay;
	}

	/**
	 * Return if service is in simulation mode 
	 * @return the simulation mode flag
	 */
	public boolean isInSimulation() {
		return this.simulationMode;
	}
	
	/** Return the Logger instance of this service **/
	public Logger getServiceLogger() {
		return logger;
	}
}
