package com.lorvitec.scheduler.task;

import com.lorvitec.cpit.HostDetails;
import com.lorvitec.cpit.Settings;
import com.lorvitec.cpit.database.ITaskStatus;
import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.error.ErrorCodeSolver;
import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.util.math.MathTools;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.util.text.SimpleReplacer;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.util.thread.ActiveThreadsManager;
import com.lorvitec.cpit.util.thread.MaxActiveThreadWaitTimeout;
import com.lorvitec.scheduler.SchedulerException;
import com.lorvitec.scheduler.SchedulerInterface;
import com.lorvitec.scheduler.data.TaskCurrentProps;
import com.lorvitec.scheduler.data.TaskData;
import com.lorvitec.scheduler.data.TaskExecReq;
import com.lorvitec.scheduler.data.TaskStatus;
import com.lorvitec.scheduler.data.TaskStatus.ExecutionProgres;
import com.lorvitec.scheduler.task.action.ActionEngine;
import com.lorvitec.scheduler.util.MaskValidator;
import com.lorvitec.scheduler.util.Resumable;
import com.lorvitec.scheduler.util.SchedulerExit;
import com.lorvitec.scheduler.util.SuspendManager;
import com.lorvitec.scheduler.util.XMLStoreUtils;
import com.lorvitec.util.ITaskExecutionCallback;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;

/**
 *  Abstract task. All specific tasks extend this abstract task.
 */
public abstract class AbstractTask extends TimerTask implements Task, Resumable {
	
	
	/**
	 *  The RECOVERING_TASK string.
	 */
	public static final String RECOVERING_TASK = "Recovering task execution.";
	
	public static final String SCHEDULER_RECOVERY_LOG = "Scheduler has been restarted due"
			+ " to a maintenance activity or process failure. Recovering task execution.";
	
	/**
	 * DEFAULT_POLLING_PERIOD = 10000*/
	public static final long DEFAULT_POLLING_PERIOD = 10000;
	
	
	/**
	 * The Class ResumeStatus.
	 */
	public class ResumeStatus {
		
		/** The childstatus */
		private String childstatus = null;
		
		
		/** The execution progres */
		private ExecutionProgres executionProgres = null;
		
		
		/**
		 * Constructor for ResumeStatus.
		 *
		 * @param childstatus the childstatus
		 * @param executionProgres the execution progres
		 */
		public ResumeStatus(String childstatus, ExecutionProgres executionProgres) {
			this.executionProgres = executionProgres;
			this.childstatus = childstatus;
		}


		/**
		 * getChildStatus method.
		 * @return String childStatus
		 */
		public String getChildStatus() {
			return childstatus;
		}


		/**
		 * setChildStatus method.
		 * @param childStatus String
		 * @return void
		 */
		public void setChildStatus(String childStatus) {
			this.childstatus = childStatus;
		}


		/**
		 * getExecutionProgres method.
		 * @return ExecutionProgres executionProgres
		 */
		public ExecutionProgres getExecutionProgres() {
			return executionProgres;
		}


		/**
		 * setExecutionProgres method.
		 * @param executionProgres ExecutionProgres
		 * @return void
		 */
		public void setExecutionProgres(ExecutionProgres executionProgres) {
			this.executionProgres = executionProgres;
		}
		
	}
    
	/**
	 *  auto evaluation of exit code
	 */
	private boolean autoEvaluateExitCode = true;
	
	/**
	 * SELF_CHECK_TASK_RUN_PERIOD
	 */
    public static final long SELF_CHECK_TASK_RUN_PERIOD = 4*60*60L;
    
    /**
     * SELF_CHECK_TASK_RUN_PERIOD_LASTEX
     */
    public static final String SELF_CHECK_TASK_RUN_PERIOD_LASTEX = "H4";
    
    
    /** The admin accountid. */
    public static final BigDecimal ADMIN_ACCOUNTID = new BigDecimal("0");
    
    /** The retry after. */
    public static final String RETRY_AFTER = "retry.after";
    
    /** The scheduler retry after. */
    public static final String SCHEDULER_RETRY_AFTER = "schedule.retry.after";
    
	/** The scheduler is retry flag. */
	public static final String SCHEDULER_IS_RETRY = "is.retry";
	
	/** The finally resume task. */
	public static final String FINALLY_RESUME_TASK = "finally.resume.task";
	
    /** The taskresumestatus. */
    public static final String FINALLY_CHILD_TASK_EXITCODE = "finally.child.task.exitcode";
    
    /** The Constant FINALLY_CHILD_TASK_EXECUTIONPROGRES. */
    public static final String FINALLY_CHILD_TASK_EXECUTIONPROGRES = "finally.child.task.executionprogres";
   
    /** The resume key. */
    public static final String RESUME_KEY="resume.key";
    
	/** The parent task. */
	public static final String PARENT_TASK = "parent.task";
	
	
	/** The taskexecreqid. */
	public static final String TASKEXECREQID = "taskexecreqid";
	
	
	/** The schedulerid. */
	public static final String SCHEDULERID = "schedulerid";
	
	
	/** The task name. */
	public static final String TASK_NAME = "taskName";
	

	/** The Constant DEFAULT_SEPARATOR. */
	public static final String DEFAULT_SEPARATOR = ";";
	
	
	/** The Constant EXECUTE_AFTER_TIME. */
	public static final String EXECUTE_AFTER_TIME = "execute.after.time";
	
	
	/** The Constant MASK_DAY_OF_WEEK. */
	public static final String MASK_DAY_OF_WEEK = "mask.dayofweek";
	
	
	/** The Constant MASK_DAY_OF_MONTH. */
	public static final String MASK_DAY_OF_MONTH = "mask.dayofmonth";
	
	
	/** The Constant MASK_HOUR_OF_DAY. */
	public static final String MASK_HOUR_OF_DAY = "mask.hourofday";
	
	
	/** The Constant MASK_MINUTE_OF_HOUR. */
	public static final String MASK_MINUTE_OF_HOUR = "mask.minuteofhour";
	
	
	/** The Constant MASK_IGNORE_VALIDATION. */
	public static final String MASK_IGNORE_VALIDATION = "mask.ignorevalidation";
	
	
	/** The Constant MASK_IGNORED_RUN. */
	public static final String MASK_IGNORED_RUN="mask.ignored.run";
	
	
	/** The Constant MASK_IGNORE_UPDATE_STATUS. */
	public static final String MASK_IGNORE_UPDATE_STATUS = "mask.ignore.update.status";
	
	/** The Constant TASK_ID. */
	public static final String TASK_ID = "taskid";
	
	
	/** The taskcurrentprops. */
	private static final String TASKCURRENTPROPS = "../task/currentProps/";
	
	
	/** The is enqueueable. */
	public static final String IS_ENQUEUEABLE = "task.isenqueueable";
	
	
	/** The force enqueue. */
	public static final String FORCE_ENQUEUE = "task.force.enqueue";
	
	
	/** The task warn after. */
	public static final String TASK_WARN_AFTER = "task.warn.after";
	
	
	/** The task send notification. */
	public static final String TASK_SEND_NOTIFICATION = "task.send.notification";
	
	
	/** The task execute scheduled exec after run. */
	public static final String TASK_EXECUTE_SCHEDULED_EXEC_AFTER_RUN = "task.execute.scheduled.exec.after.run";

	
	
    /** period time units */
	public static final String TU_MINUTE = "m";
	
	/** The Constant TU_HOUR. */
	public static final String TU_HOUR = "H";
	
	
	/** The Constant TU_DAY. */
	public static final String TU_DAY = "D";
	
	
	/** The minute_in_sec. */
	private long MINUTE_IN_SEC = 60;
	
	
	/** The hour_in_sec. */
	private long HOUR_IN_SEC = 60*MINUTE_IN_SEC;
	
	
	/** The day_in_sec. */
	private long DAY_IN_SEC = 24*HOUR_IN_SEC;
	
	/**
	 * locking interface
	 */
	private static Lock lockingInterface = new ReentrantLock();
	
	
    /**
     *  The logger.
     */
    protected Logger logger = Logger.getLogger(AbstractTask.class);
    
    
    /** The recovery mode. */
    protected boolean recoveryMode = false;
    
    
    /** The is running. */
    protected boolean running = false;
    
    
    /** The taskid. */
    protected Integer taskid;
    
    
    /** The taskpsetid. */
    protected Integer taskpsetid;
    protected Integer requestedtaskpsetid;
    
    
    /** Trigger and Source ID.*/
    protected Integer srcid;
    
    
    /** Period */
    protected Long period;
    
    
    /** Chain Position (if necessary) */
    protected Integer position = 0;
    
    
    /** The schedulerid. */
    protected Integer schedulerid;
    
    
    /** The componentid. */
    protected Integer componentid;
    
    
    /** The componenttypeid. */
    protected Integer componenttypeid;
    
    /** Task Exec Request Id */
    protected Integer taskexecreqid;
    
    
    /** properties */
    protected Properties props;
    
    
    /** The properties un resolved. */
    protected Properties propsNotResolved;
    
    
    /** The path. */
    protected String path = TASKCURRENTPROPS;
    
    
    /**
     *  Scheduler where the task is running. It allow the task to directly access
     *  the <code>Scheduler</code> functionality.
     */
    protected SchedulerInterface scheduler;
    
    
    /** Thread where the Task is running */
    protected Thread workerThread;
    
    
    /** the task status */
    protected TaskStatus taskStatus = new TaskStatus();
    
    
    /** Timer */
    protected Timer timer;
    
    
    /** action engine */
    protected ActionEngine action;
    
    /**
     * Lock for ActionEngine
     */
    private Lock actionLock = new ReentrantLock();
    
    
    /** The retry after. */
    private Long retryAfter = null;
    
    /** The time in future to notify that task is taking too long to execute. It is in format:
     * <ul>
     * <li>m80 - minuties 80</li>
     * <li>H2 - hour 2</li>
     * <li>D4 - day 4</li>
     * <ul>
     */
    private String taskWarnAfterRunTime = null;
    
    
    /** The active threads manager. */
    private ActiveThreadsManager activeThreadsManager;

    /** The suspend manager. */
    private SuspendManager suspendManager = new SuspendManager();
   
    
    /** The suspend key status. */
    private Map<String, ResumeStatus> suspendKeyStatus = new HashMap<String,ResumeStatus>();
    
    
    /** The chain mode. */
    private boolean chainMode;
    
    
    /** The killed. */
    protected boolean killed = false;
    
    
    /** The Constant CONF_RELOAD_SYNC. */
    private final Object CONF_RELOAD_SYNC = new Object(); 

    /** The cached task configuration. */
    private Properties cachedTaskConfiguration = null;
    
    
    /** The task execution percentage. */
    protected double taskExecutionPCT = 0.0;
    
    
    /**
     * Checks if is running.
     *
     * @return true, if is running
     */
    public boolean isRunning() {
		return running;
	}


	/**
	 * Sets the running status.
	 *
	 * @param run the new running status
	 */
	public void setRunningStatus(boolean run) {
		synchronized (CONF_RELOAD_SYNC) {
			this.running=run;
		}
	}


	/**
	 * Checks if is chain mode.
	 *
	 * @return true, if is chain mode
	 */
	public boolean isChainMode() {
		return chainMode;
	}


	/**
	 * Sets the chain mode.
	 *
	 * @param chainMode the new chain mode
	 */
	public void setChainMode(boolean chainMode) {
		this.chainMode = chainMode;
	}


	/**
	 * Checks if is recovery mode.
	 *
	 * @return true, if is recovery mode
	 */
	public boolean isRecoveryMode() {
		return recoveryMode;
	}


	/**
	 * Sets the recovery mode.
	 *
	 * @param recoveryMode the new recovery mode
	 */
	public void setRecoveryMode(boolean recoveryMode) {
		this.recoveryMode = recoveryMode;
	}


	/**
     *  Sets the schedulerid on which the task executes
     *
     *@param  schedulerid  the schedulerid on which the task will execute
     */
    public void setSchedulerid(Integer schedulerid) {
        this.schedulerid = schedulerid;
    }


    /**
     * Sets the component id.
     *
     * @param cmpid the new component id
     */
    public void setComponentId(Integer cmpid) {
    	this.componentid = cmpid;
    }


    /**
     * Sets the componenttype id.
     *
     * @param cmpid the new componenttype id
     */
    public void setComponenttypeId(Integer cmpid) {
    	this.componenttypeid= cmpid;
    }
    
    

    /**
     *  Sets the logger used by the task.
     *
     *@param  logger       the logger
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }


    /**
     * Sets the task status.
     *
     * @param ts the new task status
     */
    public void setTaskStatus(TaskStatus ts) {
        this.taskStatus = ts;
    }


    /**
     * Gets the task status.
     *
     * @return the task status
     */
    public TaskStatus getTaskStatus() {
        return this.taskStatus;
    }


    /**
     * Gets the task name (if possible).
     *
     * @return the task name (if possible)
     */
    protected String getTaskName() {
    	try {
    		// Any missing link or exception yields an empty name, never null.
    		if ((this.scheduler != null) && (this.taskid != null) 
    		 && (this.scheduler.getCommander() != null) 
    		 && (this.scheduler.getCommander().getTask(taskid, false) != null)) {
    			
    			return this.scheduler.getCommander().getTask(taskid, false).getName();
    		} else {
    			return "";
    		}
    	} catch (Exception exc) {
    	    this.logger.debug("Impossible to retrieve task name \nException:"+StringTools.getStacktrace(exc));
    		return "";
    	}    	
    }
    
    
    
   

    /**
     * Sets the taskid.
     *
     * @param taskid the new taskid
     */
    public final void setTaskid(BigDecimal taskid) {
    	// intValue drops any fraction and keeps only the low 32 bits of larger values. The task
    	// status gets the same id.
    	int id = taskid.intValue();
        this.taskid = id;
        this.taskStatus.setTaskid(id);
    }
    
    
    /**
     * Sets the taskid.
     *
     * @param taskid the new taskid
     */
    public final void setTaskid(Integer taskid) {
    	this.taskid = taskid;
    	this.taskStatus.setTaskid(taskid.intValue());
    }
    
    
    /**
     * Gets the taskid.
     *
     * @return the taskid
     */
    public Integer getTaskid() {
        return taskid;
    }

    
    /**
     * Sets the task pset id.
     *
     * @param tpid the new task pset id
     */
    public void setTaskPsetId(String tpid) {
        // parseInt throws NumberFormatException on null or non-numeric text.
        this.taskpsetid = Integer.parseInt(tpid);
    }
    
    
    /**
     * Sets the task pset id.
     *
     * @param tpid the new task pset id
     */
    public void setTaskPsetId(Integer tpid) {
        this.taskpsetid = tpid;
    }
    
    
    /**
     * Gets the task pset id.
     *
     * @return the task pset id
     */
    public Integer getTaskPsetId() {
        return this.taskpsetid;
    }
    
    
    /**
     * Sets the requested task pset id.
     *
     * @param tpid the new requested task pset id
     */
    public void setRequestedTaskPsetId(String tpid) {
        this.requestedtaskpsetid = Integer.parseInt(tpid);
    }
    
    
    /**
     * Sets the requested task pset id.
     *
     * @param tpid the new requested task pset id
     */
    public void setRequestedTaskPsetId(Integer tpid) {
        this.requestedtaskpsetid = tpid;
    }
    
    
    /**
     * Sets the srcid.
     *
     * @param srcid the new srcid
     */
    public final void setSrcid(BigDecimal srcid) {
    	// A null argument is ignored and the earlier value is kept.
    	if (srcid != null) {
    		this.srcid = srcid.intValue();    		
    	}
    }
    
    
    
    /**
     * Sets the srcid.
     *
     * @param srcid the new srcid
     */
    public final void setSrcid(Integer srcid) {
    	if (srcid != null) {
	    	this.srcid = srcid;
    	}
    }
    
    
    /**
     * Gets the srcid.
     *
     * @return the srcid
     */
    public Integer getSrcid() {
    	return srcid;
    }
 
    
    /**
     * Sets the task period.
     *
     * @param period the new task period
     */
    public void setTaskPeriod(Long period) {
        this.period = period;
    }
    
    
    /**
     * Gets the task period.
     *
     * @return the task period
     */
    public Long getTaskPeriod() {
        return this.period;
    }
    
    
    
    
    /**
     * Gets the logger.
     *
     * @return the logger
     */
    public Logger getLogger() {
    	return this.logger;
    }
    
    
    /**
     * This method returns the time (in seconds) after the scheduler will warn the user
     * that the task has exceeded the max defined run time.   
     *  
     * @return time (in seconds) after the scheduler will warn the user
     */
    public Long getWarnPeriodTimeout() {
    	
    	// The format is one unit letter followed by a number. "H2" gives 2 × 3600 = 7200 seconds,
    	// "m80" gives 4800 and "D4" gives 345600. An empty value falls back to "H4", which is
    	// 14400.
    	String lastex = taskWarnAfterRunTime;
    	if (StringTools.isEmpty(taskWarnAfterRunTime))
    		lastex = AbstractTask.SELF_CHECK_TASK_RUN_PERIOD_LASTEX;
    	
    	String unit = lastex.substring(0, 1);
    	String value = lastex.substring(1, lastex.length());
    	
		if (TU_MINUTE.equals(unit)) {
			return MathTools.toBD(value, 0).multiply(new BigDecimal(MINUTE_IN_SEC)).longValue();
		} else if (TU_HOUR.equals(unit)) {
			return MathTools.toBD(value, 0).multiply(new BigDecimal(HOUR_IN_SEC)).longValue();
		} else if (TU_DAY.equals(unit)) {
			return MathTools.toBD(value, 0).multiply(new BigDecimal(DAY_IN_SEC)).longValue();
		} else {
			// An unknown unit letter also yields 14400 seconds (4 × 60 × 60).
			return AbstractTask.SELF_CHECK_TASK_RUN_PERIOD;
		}
    }
    
    public Properties getBaseTaskProps() {
    	return props;
    }
    
    
    /**
     * This method is a second stage initialization of the task. It loads and initializes the task properties,
     * the logger object, the recovery mode and the schedulerid. The position is initialized to <code>0</code>.
     */
    public final void init() {
        Properties p = null;
        try {
            TaskData propstask = this.scheduler.getCommander().getTask(taskid, true);
            p = propstask.getProperties();
        }catch(SchedulerException se) {
        	// After a lookup failure the task is still initialized, with an empty property set.
        	logger.error("AbstractTask init(): Unable to load properties for task "+taskid);
        }
        if (p==null) {
        	p= new Properties();
        }
        this.init(p, 0);
    }
    
    
    /**
     * Second stage initialization of the task. It stores the task properties
     * (not contextualized to the task execution), the logger object, the scheduler and 
     * recovery mode. The position in a chain is set to <code>0</code>.
     *
     * @param props the task properties (NOT contextualized to the current task execution)
     */
    public final void init(Properties props) {
    	if (props == null) {
    		logger.info("Detected null properties in AbstractTask init(props).");
    		props = new Properties();
    	}
    	this.init(props, 0);
    }
    
    
 
    /**
     * Second stage initialization of the task.
     *
     * @param taskprops The property to be loaded in the task (NOT contextualized to the current task execution)
     * @param position The chain position
     */
    @Override
    public final void init(Properties taskprops, int position) {

    	// Progress restarts from zero, so updateTaskExecutionPCT stores values again from the
    	// first increase.
    	this.taskExecutionPCT = 0.0;
        
        this.logger.putProperty(AbstractTask.TASK_NAME, this.getTaskName());
        
        if (this.schedulerid!=null) {
            this.logger.putProperty(AbstractTask.SCHEDULERID, new BigDecimal(this.schedulerid));
        } else {
            this.logger.removeProperty(AbstractTask.SCHEDULERID);
        }

        if (logger.isDebugEnabled())
        	logger.debug("taskid: "+this.taskid + " - " + "position"+position + " - " + "recoveryMode: "+this.recoveryMode);
        
        this.position = position;

        loadTaskConfiguration(taskprops);
        
    }

    
    /**
     * Load task configuration.
     *
     * @param taskprops the taskprops
     */
    public void loadTaskConfiguration(Properties taskprops) {
    	
    	// Shares the lock with setRunningStatus, so a reload cannot interleave with the start or
    	// end of a run. While the task is running, the new set is only cached and is applied when
    	// the run finishes.
    	synchronized (CONF_RELOAD_SYNC) {
			if (!isRunning()) {
    	
		        if ((recoveryMode)) {
		        	// A saved file for this position replaces the given properties, but only when
		        	// it exists and is not empty.
		        	Properties recprops = this.getCurrentProperties(this.position);
		        	if ((recprops != null)&&(!recprops.isEmpty())) {
		        		taskprops = recprops;
		        		logger.info("Starting recovery mode for taskid: "+this.taskid);
		        	}
		        }
		        
		        // Macros are resolved before configure() so subclasses see the final values. The
		        // unresolved set is the one saved for recovery.
		        setPropertiesAndReplaceMacros(taskprops);
		        
		        configure();	
		        
		        saveCurrentProperties(taskprops, this.position);
		        
		        // When the key is absent, the value from an earlier load is kept, not cleared. The
		        // same holds for task.warn.after.
		        if (this.props.containsKey(AbstractTask.RETRY_AFTER)) {
		        	try {
		        		retryAfter = Long.parseLong(this.props.getProperty(AbstractTask.RETRY_AFTER));
		        		// A value of zero or less is still kept in retryAfter and used on failure;
		        		// only a warning is logged. A non-numeric value leaves the previous
		        		// retryAfter in place.
		        		if (retryAfter <= 0) {
		        			logger.warn("Bad configuration for retry.after prop. Value must be >0");
		        		} else {
		        			logger.info("In case of task failure, retry task after "+retryAfter+" seconds.");
		        		}
		        	} catch (NumberFormatException nfe) {
		        		logger.debug(nfe);
		        	}
		        }
		        if (this.props.containsKey(AbstractTask.TASK_WARN_AFTER)){
		        	taskWarnAfterRunTime = this.props.getProperty(AbstractTask.TASK_WARN_AFTER);
		        }
				
			} else {
				cachedTaskConfiguration = taskprops;
				logger.info("Received new task properties but task is running. Caching properties for next execution.");
			}
		}
    }
    
    
    
    /**
     * Sets the properties and replace macros.
     *
     * @param taskprops the new properties and replace macros
     */
    private void setPropertiesAndReplaceMacros(Properties taskprops) {
    	
        propsNotResolved = taskprops;
        
        SimpleReplacer sr = new SimpleReplacer();
        
        Properties replacedprops = new Properties();
        if (taskprops != null) {
	        // Only keys stored directly are copied; defaults of taskprops are not enumerated. Keys
	        // are kept as they are, and only values pass through the replacer.
	        Enumeration<Object> i = taskprops.keys();
	        while(i.hasMoreElements()) {
	            String key = (String)i.nextElement();
	            String value = taskprops.getProperty(key);
	            value = sr.replace(value);
	            replacedprops.setProperty(key, value);
	        }
        } else {
        	// With null input, props becomes empty and propsNotResolved is null.
        	logger.info("No properites available for "+taskid);
        }
        this.props = replacedprops;
    }
    
    
    
    /**
     * This method is called in the intialization phase of the task to (re)configure
     * the task.
     */
    @Override
    public void configure() {
    	/* Do nothing, this should be redefined in deriving classes. */
    }
    
    
    /**
     * This is the code that the Timer calls when the task has to be executed
     */
    @Override
    public final void run() {
    	
        String tasknm = "taskid="+taskid;
        try {
            // The Timer calls this on its own thread. Running the task on a new thread keeps the
            // timer free, and each firing starts a separate thread.
            workerThread = new InnerThread();
            workerThread.setName(tasknm);
            workerThread.start();
        } catch (Exception th) {
            logger.error(th, "Detected exception during execution of " + tasknm);
            this.taskStatus.setTaskid(this.taskid.intValue());
            this.taskStatus.setTs(new Date());
            this.taskStatus.setStatus("ABORTED");
            try {
                this.scheduler.getCommander().updateTaskStatusStatus(this.taskStatus);
            }catch(SchedulerException se) {
                logger.error(se, "Error updating " + tasknm + " status");
            }
        }
    }
    
    
    
    /**
     * Execute the task
     *
     * @return the execution progress
     * @throws InterruptedException the interrupted exception
     */
    public final ExecutionProgres synchronousRun() throws InterruptedException {
    	return synchronousRun(0);
    }
    
    
    /**
     * Synchronously run.
     *
     * @param position the position
     * @return the execution progres
     * @throws InterruptedException the interrupted exception
     */
    public final ExecutionProgres synchronousRun(int position) throws InterruptedException {
	    
    	ExecutionProgres executionProgres = ExecutionProgres.UNKNOWN;
    	boolean started = false;
        boolean ignoredByMask = false;
        
        try {
	    	Date exects = new Date();
	        this.taskStatus.setTaskid(this.taskid.intValue());
	      
	        if (this.taskid!=null) {
	            this.logger.setSubcomponent(TASK_ID, String.valueOf(this.taskid));
	            this.logger.removeProperty(AbstractTask.TASK_NAME);
	            this.logger.removeProperty(AbstractTask.SCHEDULERID);
	        }
	        
	        if (this.props == null) {
	        	logger.warn("Properties are null for task " + this.taskid);
	        }
	        
	        // verify temporal mask before start for task, except if requested to ignore mask
		        
		    String ignoreMaskValidation = null;
	        if (this.props != null) {
	            ignoreMaskValidation = this.props.getProperty(AbstractTask.MASK_IGNORE_VALIDATION);
	        }
		        
	        boolean maskValidationIsValid = true;
		        
	        // Masks are checked unless mask.ignorevalidation parses as true. A missing value, or
	        // any other value, means validation applies.
	        if ((ignoreMaskValidation == null)||(!(Boolean.valueOf(ignoreMaskValidation)))) {

	        	// must verify weekday and hours
	        	String maskDayOfMonth = this.props.getProperty(AbstractTask.MASK_DAY_OF_MONTH);
	        	String maskDayOfWeek = this.props.getProperty(AbstractTask.MASK_DAY_OF_WEEK);
	        	String maskHourOfDay = this.props.getProperty(AbstractTask.MASK_HOUR_OF_DAY);
	        	String maskMinuteOfHour = this.props.getProperty(AbstractTask.MASK_MINUTE_OF_HOUR);
	            maskValidationIsValid = MaskValidator.validateTemporalMasks(exects, maskDayOfMonth, maskDayOfWeek, maskHourOfDay, maskMinuteOfHour);
	        }
		        
	        // A run outside the masks is recorded as ENDED and the task is removed from the
	        // scheduled tasks. The running flag is never set, and no start or end is logged.
	        if (!maskValidationIsValid) {
	        	logger.info("Task not executed due to mask validation");

	            Settings st = Settings.getInstance();
	            this.taskStatus.setTs(new Date());
	            this.taskStatus.setStatus("ENDED");						            
	            try {
	            	// When the Settings value is "true" in any letter case, the status update is
	            	// skipped and the finally block flags the run as ignored by mask.
	            	if (!StringTools.isEmpty(st.getProperty(MASK_IGNORE_UPDATE_STATUS)) 
	            			&& Boolean.TRUE.toString().equalsIgnoreCase(st.getProperty(MASK_IGNORE_UPDATE_STATUS))) {
	            		logger.debug("Mask validation: update status disabled via conf in case of mask execution ignored.");
	            		ignoredByMask = true;
	            	} else {
	            		this.scheduler.getCommander().updateTaskStatusStatus(this.taskStatus);
	            	}
	            	// then remove the task from the schedulables
	            	this.scheduler.removeAbstractTask(taskid);
	            	
	            } catch(SchedulerException se) {
	                logger.error(se, "Execption during status saving");						                    
	            }
            
	            executionProgres = ExecutionProgres.SKIPPED_BY_MASK_VALIDATION;
	        } else {
	        	// logs
	        	if ((this.props!= null)&&(this.props.containsKey(AbstractTask.PARENT_TASK))) {
	        		this.taskStatus.setTaskidparent(this.props.getProperty(AbstractTask.PARENT_TASK));
	        	}
	        	
	        	if (!recoveryMode) {        	
		            StringBuilder lostart = new StringBuilder();
		            lostart.append("Running task: ")
		            		.append(this.taskid)
		            		.append(" with task run configuration: ")
		            		.append(this.taskpsetid)
		            		.append(" on scheduler: ")
		            		.append(this.schedulerid);

		            if (this.taskexecreqid!=null)
		            {
		            	lostart.append(" - execution request: ").append(this.taskexecreqid);
		            	this.logger.putProperty(AbstractTask.TASKEXECREQID,new BigDecimal(this.taskexecreqid));
		            }
		            if (this.taskStatus.getTaskidparent()!=null)
		            {
		            	lostart.append(" - chain: ")
		            		.append(this.taskStatus.getTaskidparent())
		            		.append(" position: ")
		            		.append(position);
		            }
		            	            
		            this.logger.start(lostart.toString());
	        	} else {
	        		logger.warn(AbstractTask.SCHEDULER_RECOVERY_LOG);
	        	}
		        // From here on the run counts as started, so the finally block logs its end. A
		        // mask skip never reaches this point.
		        started = true;	
		        // Set before RUNNING is stored, so a configuration reload arriving during the run
		        // is cached instead of applied.
		        setRunningStatus(true);
		        
	            this.taskStatus.setLastexects(exects);
	            
	            this.taskStatus.setTs(new Date());
	            this.taskStatus.setExitcode("OK");
	            this.taskStatus.setStatus("RUNNING");
	            
	            try {
	                this.scheduler.getCommander().updateTaskStatus(this.taskStatus);
	            }catch(SchedulerException se) {
	                logger.error(se, "Execption during status saving");
	            }
	            
	        	// May sleep until execute.after.time. During the wait the stored status already
	        	// shows RUNNING.
	        	checkAfterTime();
	            	            
	            logger.debug("[AbstractTask] Running synchronousRun()");
	            
	            // Pre actions run before the task name and scheduler id are put back on the
	            // logger. Both were removed at the start of the run.
	            if (this.props.containsKey("pre.action.number")) {
	                executeAction("pre.");
	            }
	            
	            this.logger.putProperty(AbstractTask.TASK_NAME, this.getTaskName());
	            if (this.schedulerid!=null) {
	                this.logger.putProperty(AbstractTask.SCHEDULERID, new BigDecimal(this.schedulerid));
	            } else {
	                this.logger.removeProperty(AbstractTask.SCHEDULERID);
	            }
	            if (recoveryMode) {
	            	doRecovery();
	            } else {
	            	doExecution();	
	            }
	            
	            // Post actions run before evaluateExitcode, so anything they log at WARN or worse
	            // counts toward the exit code.
	            if (this.props.containsKey("post.action.number")) {
	                executeAction("post.");
	            }
	            
	            evaluateExitcode();
	            
	            this.taskStatus.setTaskidparent(null);
	            this.taskStatus.setNextexects((Date)null);
	            // A subclass may have set its own final status during execution. Only a status
	            // still at RUNNING becomes ENDED.
	            if ("RUNNING".equals(this.taskStatus.getStatus())) {
	                this.taskStatus.setStatus("ENDED");
	            }
	            
	            try {
	                this.scheduler.getCommander().updateStatusAndNextExecution(this.taskStatus);
	            }catch(SchedulerException se) {
	                logger.error(se, "Execption during status save");
	            }
	            
	            setRunningStatus(false);
	            
	            executionProgres = ExecutionProgres.SUCCESSFULLY_COMPLETED;
	        }
        } catch(InterruptedException ex) {
        	// An interrupt means the task was killed. KILLED is stored and the exception is
        	// rethrown; InnerThread swallows it.
        	executionProgres = ExecutionProgres.KILLED;
        	notifyKill(false);
        	throw ex;
        } catch (Throwable th) {
        	executionProgres = ExecutionProgres.COMPLETED_WITH_ERROR;
        	
        	// Any Error except a LinkageError stops the whole scheduler, and workerThread is
        	// cleared first. A LinkageError is logged with its own code and otherwise ends like an
        	// ordinary failure.
        	if (th instanceof Error && !(th instanceof LinkageError)) {
            	
        		// Mortal error occurred. Scheduler will be killed!!!!!
        		this.workerThread = null;
        		SchedulerExit.killScheduler(th);
            	
            }
            Logger exceptionlogger = Logger.getLogger(AbstractTask.class);
            
            exceptionlogger.setSubcomponent(TASK_ID, String.valueOf(this.taskid));
            
            if (th instanceof LinkageError) {
            	
            	exceptionlogger.error(ErrorCode.SCHEDULER_LINKAGE_ERROR, th, "LinkageError occurred during execution of task " + this.taskid);
            	
            } else {
                // The error code is looked up from the stack trace text. When the match is not a
                // failure code, the unknown-problem code is used, so this log line always carries
                // a failure code.
                ErrorCode fatalError = ErrorCodeSolver.getErrorCodeFromMessage(ErrorCode.ErrCodeComps.SYSTEM_TASK, StringTools.getStacktrace(th));
                if (!(fatalError.isFailure())) {
                	fatalError = ErrorCode.FAIL_DUE_UNKNOWN_PROBLEM;
                }
                exceptionlogger.error(fatalError, th, "Exception occurred during execution of task " + this.taskid);
            }
            exceptionlogger.info("Task status will pass to status ABORTED");

            this.taskStatus.setTaskidparent(null);
            this.taskStatus.setNextexects((Date)null);
            this.taskStatus.setExitcode("FAILED");
            this.taskStatus.setStatus("ABORTED");
            this.taskStatus.setTs(new Date());
            
            try {
                this.scheduler.getCommander().updateStatusAndNextExecution(this.taskStatus);
            }catch(SchedulerException se) {
                logger.error(se, "Execption during status save");
            }            
        } finally {
        	
        	scheduler.getCommander().removedRecoveredTask(this.taskid);        		
        	
        	// kill() sets this flag, so an interrupt it caused stores KILLED twice. The catch
        	// stores it without a warning, and this call stores it again with one.
        	if (killed) {
            	notifyKill(true);
            }
        	
            // Runs on every outcome, including a mask skip or a kill, so a task waiting on this
            // child always gets a resume request when one is configured.
            saveResumeRequest(this.taskStatus.getExitcode(), executionProgres);            

            if (started) {  	            
	            logger.stop(String.format("Ended task: %d status:%s exitcode:%s", this.taskid, 
	        			this.taskStatus.getStatus(), this.taskStatus.getExitcode()));
            }
            
            setRunningStatus(false);
       
            if (logger.isDebugEnabled())
            logger.debug("------------> taskid"+this.taskid + " chain mode: " + this.isChainMode());
            // Only a run outside chain mode reports its end to the scheduler and applies a
            // configuration cached while it ran. In chain mode neither happens here.
            if (!this.isChainMode() && this.scheduler != null) {
            	if (logger.isDebugEnabled())
                	logger.debug("[AbstractTask] Notify Execution End");
                	
                	synchronized (CONF_RELOAD_SYNC) {
                		if (cachedTaskConfiguration != null) {
                			// The run has ended, so the cached configuration is loaded in full:
                			// configure(), the recovery file, retry.after and task.warn.after.
                			loadTaskConfiguration(cachedTaskConfiguration);
                			cachedTaskConfiguration = null;
                		}
        			}
                	Properties tp = null;
                    // on failure, ask for a retry if configured and not already a retry
                	if (this.taskStatus != null && this.taskStatus.getExitcode()!=null 
                			&& "FAILED".equalsIgnoreCase(this.taskStatus.getExitcode())
                			&& (this.retryAfter != null)) { 
                		if (props != null && !props.containsKey(SCHEDULER_IS_RETRY)) {
                			// tp is the task's own property object, so the retry key put next
                			// stays in this.props after the call. A run whose props already carry
                			// is.retry is not retried again.
                			tp = props;
                			tp.put(SCHEDULER_RETRY_AFTER, retryAfter.toString());
                		}
                	} 
                	
                	if (ignoredByMask) { 
                		// Reached only when the Settings switch suppressed the status update for a
                		// mask-skipped run. The flag tells the scheduler that the run was ignored.
                		tp = props;
                		tp.put(MASK_IGNORED_RUN, Boolean.TRUE.toString());
                	}
                	
                	if (this.props != null 
                			&& this.props.containsKey(TASK_EXECUTE_SCHEDULED_EXEC_AFTER_RUN)
                			&& Boolean.TRUE.toString().equals(this.props.getProperty(TASK_EXECUTE_SCHEDULED_EXEC_AFTER_RUN))) {
                		// A fresh set is built only when neither the retry case nor the mask case
                		// supplied one. Otherwise the flag is added to that same object.
                		if (tp == null) tp = new Properties();
                		tp.put(TASK_EXECUTE_SCHEDULED_EXEC_AFTER_RUN, Boolean.TRUE.toString());
                	}
                	this.scheduler.notifyExecutionEnd(this.taskid, tp);
            } 
            // The request id is removed after each run so it does not tag log lines of the next
            // run.
            this.logger.removeProperty(AbstractTask.TASKEXECREQID);
        }
        
        return executionProgres;
    }

    /**
     * Notify kill.
     *
     * @param log the log
     */
    private void notifyKill(boolean log) {
    	
        if (log) {
        	logger.warn("Task "+taskid+" was killed!");
        }
        
        this.taskStatus.setTaskidparent(null);
        this.taskStatus.setTs(new Date());
        this.taskStatus.setNextexects((Date)null);
        this.taskStatus.setExitcode("KILLED");
        this.taskStatus.setStatus("KILLED");
        
        try {
            this.scheduler.getCommander().updateTaskStatus(this.taskStatus);
        }catch(SchedulerException se) {
            logger.error(se, "Execption during status save");
        }  
        
        // Called after KILLED is stored, so the scheduler drops the task only once its final state
        // is saved.
        this.scheduler.removeKilledTask(taskid);
    }
    
    
    /**
     * This method has to be redefined in derived classes. Here must be placed the task recovery mode functionalities.
     *
     * @throws Exception the exception
     */
    public void doRecovery() throws Exception {
		// do nothing
	}
   

    /**
     * Check after time.
     *
     * @throws InterruptedException the interrupted exception
     */
    private void checkAfterTime() throws InterruptedException {
    	if ((props!= null) && (props.containsKey(EXECUTE_AFTER_TIME))) {
    		
    		String value = props.getProperty(EXECUTE_AFTER_TIME);
    		   		
    		Date time = DateTools.toDate(value, "HH:mm");
    		if (time!= null) {
    			String tmp = DateTools.toString(new Date(), "HH:mm:ss.S");    		
    			// The current time is formatted and reparsed with a time-only pattern, so both
    			// dates share the same date part and only the time of day is compared.
    			Date actualtime = DateTools.toDate(tmp, "HH:mm:ss.S");
    			
    			long diff = time.getTime() - actualtime.getTime();
    			// Example: execute.after.time=22:30 checked at 21:15:00.0 gives a diff of
    			// 4,500,000 ms, a 75 minute sleep. After 22:30 there is no wait, and the time is
    			// not moved to the next day.
    			if (diff > 0) {
    				logger.info("Current task must be executed after "+value+". Wake up in "+(diff/1000)+"[s]");
    				// The sleep is interruptible, so a kill during the wait ends the run as
    				// KILLED.
    				Thread.sleep(diff);		
    			}
    		}
    	}
    }
    
    
 
    /**
     * Save resume request.
     *
     * @param exitcode the exitcode
     * @param executionProgres the execution progres
     */
    private void saveResumeRequest(String exitcode, ExecutionProgres executionProgres) {
    	String value = null;
		if (this.props != null) {
			value = this.props.getProperty(AbstractTask.FINALLY_RESUME_TASK);
		    
			String resumeKey = this.props.getProperty(AbstractTask.RESUME_KEY);
			// A RESUME request is sent only when finally.resume.task names a task. A null exit
			// code is reported as OK.
			if (value!=null) {
		    	 logger.info("Resuming task: "+value+" - resume key: "+resumeKey+" childstatus: "+exitcode);
				 try {
		    	     TaskExecReq ter = new TaskExecReq();
		    	     ter.setTaskid(value);
		    	     ter.setTs(new Date());
		    	     ter.setReqtype("RESUME");
		    	     
		    	     Properties props = new Properties();
		    	     props.setProperty(RESUME_KEY, resumeKey);
		    	     props.setProperty(FINALLY_CHILD_TASK_EXECUTIONPROGRES, executionProgres.toString());
		    	     if (exitcode!=null) {
		    	    	 props.setProperty(FINALLY_CHILD_TASK_EXITCODE, exitcode);
		    	     } else {
		    	    	 props.setProperty(FINALLY_CHILD_TASK_EXITCODE, "OK");
		    	     }
		    	     ter.setProps(props);
		    	     scheduler.getCommander().insertTaskExecReq(ter);
			     } catch (Exception e) {
			    	 // Submission failures are only logged and do not change this task's status.
			    	 logger.error(e, "Exception raised during task exec request submit");
			     }
			}
		}
    }
    
    /**
     * Execute an Action of specific type 
     * @param type Action type (either "pre." or "post.")
     */
    private void executeAction (String type) {
    	 // The count comes from "pre.action.number" or "post.action.number". A non-numeric count
    	 // is not caught here and ends the run as ABORTED.
    	 int numOfActions = Integer.parseInt(props.getProperty(type + "action.number"));
         ActionEngine act = null;

         for (int i = 0; i < numOfActions; i++) {
             act = new ActionEngine(this.timer, type, logger);
             try {
                 if (act != null) {
                	 actionLock.lock();
                     try {
                    	 // Published under actionLock so doKill can reach the action while it
                    	 // runs.
                    	 this.action = act;
                     } finally {
                    	 actionLock.unlock();
                     }
                     // Actions are numbered from 1 for configure.
                     act.configure(props, i + 1);
                     act.load();
                     act.execute();
                     actionLock.lock();
                     try {
                    	 this.action = null;
                     } finally {
                    	 actionLock.unlock();
                     }
                 }
             } catch(Exception e) {
                 // A failing action is logged and the next one still runs.
                 logger.error(e, "Error executing " + type + " task action");
             }
         }
    }
    
    
    /**
     * Kill the execution of the task
     */
    public final void kill() {
    	
    	killed = true;
    	
    	doKill();
    }
    
    /**
     * Do kill.
     */
    protected void doKill() {
    	
    	// The interrupt shows up in synchronousRun as InterruptedException only at a call that
    	// blocks, such as the after-time sleep.
    	if (this.workerThread!=null){
    		this.workerThread.interrupt();
    	}
    	// Checked again under the lock because executeAction may clear the field between the two
    	// reads.
    	if (this.action != null) {
    		actionLock.lock();
    		try {
	    		if (this.action != null) {
	    			this.action.kill();
	    		}
    		} finally {
    			actionLock.unlock();
    		}
    	}
    }

   
    /**
     * Sets the scheduler.
     *
     * @param scheduler Scheduler from which the Commander can be retrieved
     */
    public void setScheduler(SchedulerInterface scheduler) {
    	this.scheduler = scheduler;
    }
    
    /**
     * Evaluates worst status from logging
     */
    public void evaluateExitcode() {
    	// Turned off once updateExitcode has been called, so an exit code reported explicitly is
    	// not replaced from the log level.
    	if (this.autoEvaluateExitCode) {
	    	Level lev = logger.getWorstLoggedLevel();
	    	// Below WARN the exit code stays as it was, which is OK as set when the run started.
	    	if (Logger.FAIL.equals(lev)) {
	    		this.taskStatus.setExitcode("FAILED");
	    	} else if (Level.ERROR.equals(lev)) {
	    		this.taskStatus.setExitcode("ERROR");
	    	} else if (Level.WARN.equals(lev)) {
	    		this.taskStatus.setExitcode("WARNING");
	    	}
    	}
    }
    
    /**
     * Receive notification of exitcode
     * @param exitcode
     */
    public void updateExitcode(String exitcode) {
    	this.autoEvaluateExitCode = false;
    	// The reported code is combined with the current one by ITaskStatus.evaluateExitcode
    	// instead of replacing it.
    	this.taskStatus.setExitcode(ITaskStatus.evaluateExitcode(this.taskStatus.getExitcode(), exitcode));
    }
    
    
    /**
     * The Class InnerThread.
     */
    private class InnerThread extends Thread {
    	
		/**
		 * Constructor for InnerThread.
		 */
		InnerThread() {
			super();
		}
    	
		/**
		 * Run method.
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			try {
				// A run started by the timer always uses chain position 0.
				synchronousRun(0);
			} catch (InterruptedException e) {
				// the kill status has already been stored by synchronousRun
			}
		}
	}
    
	
	/**
	 * Gets the timer.
	 *
	 * @return the timer
	 */
	public final Timer getTimer() {
		return this.timer;
	}


	/**
	 * Sets the timer.
	 *
	 * @param timer the new timer
	 */
	public final void setTimer(Timer timer) {
		this.timer = timer;
		// Suspend timing uses the same timer as the task.
		this.suspendManager.setTimer(timer);
	}
	
	
	/**
	 * Gets the current properties.
	 *
	 * @return the current properties
	 */
	protected Properties getCurrentProperties() {
		return getCurrentProperties(this.position);
	}
	
	
	/**
	 * Gets the current properties.
	 *
	 * @param position the position
	 * @return the current properties
	 */
	protected Properties getCurrentProperties(int position) {
		Properties res = null;
		if (this.taskid == null) return res;
		try {
			// The file is named "<taskid>_<position>.xml". Any load failure returns null instead
			// of throwing.
			TaskCurrentProps tcp = (TaskCurrentProps) XMLStoreUtils.loadFromFile(path, this.taskid+"_"+position+".xml");
			res = tcp.getProperties();
		} catch (Exception e) {
			logger.debug("[AbstractTask] Current props not found.");
		}
		
		return res;
	}
	
	
	/**
	 * Gets the current property.
	 *
	 * @param name the name
	 * @return the current property
	 * @throws SchedulerException the scheduler exception
	 */
	protected synchronized String getCurrentProperty(String name) throws SchedulerException{
		return this.getCurrentProperty(name, this.position);
	}
	
	
	/**
	 * Gets the current property.
	 *
	 * @param name the name
	 * @param position the position
	 * @return the current property
	 * @throws SchedulerException the scheduler exception
	 */
	protected synchronized String getCurrentProperty(String name, int position) throws SchedulerException {
		String res = null;
		if (this.taskid == null) return res;
		try {
			TaskCurrentProps tcp = (TaskCurrentProps) XMLStoreUtils.loadFromFile(path, this.taskid+"_"+position+".xml");
			res = tcp.getProp(name);
		} catch (SchedulerException e) {
			// A missing file yields null. Other load errors reach the caller.
			if (!e.isNoDataFound()) {
				throw e;
			}
		}
		
		return res;
	}
	
	/**
	 * Clean all current properties and leave the file empty. Leaving it as is, every time it's checked it will be looked up
	 * over the file system 
	 */
	protected synchronized void cleanCurrentProperties() {
		cleanCurrentProperties(this.position);		
	}
	
	
	/**
	 * Clean current properties.
	 *
	 * @param position the position
	 */
	protected synchronized void cleanCurrentProperties(int position) {
		if (this.taskid == null) return;
		try {
			TaskCurrentProps tcp = (TaskCurrentProps) XMLStoreUtils.loadFromFile(path, this.taskid+"_"+position+".xml");
			tcp.setProperties(new Properties());
			// The static lock serializes file access across all task instances, not only within
			// this one.
			lockingInterface.lock();
			try {
				XMLStoreUtils.storeToFile(path, taskid+"_"+position+".xml", tcp);
			} finally {
				lockingInterface.unlock();
			}
		} catch (SchedulerException e) {
			logger.error(e,"Error saving current props");
		}
	}
	

	/**
	 * Save current properties.
	 *
	 * @param props the props
	 */
	protected synchronized void saveCurrentProperties(Properties props) {
		saveCurrentProperties(props, this.position);		
	}
	
	
	/**
	 * Save current properties.
	 *
	 * @param props the props
	 * @param position the position
	 */
	protected synchronized void saveCurrentProperties(Properties props, int position) {
		if (this.taskid == null) return;
		try {
			TaskCurrentProps tcp = new TaskCurrentProps();
			tcp.setTaskid(this.taskid);
			// Stores exactly the given set and replaces whatever the file held.
			tcp.setProperties(props);
			
			lockingInterface.lock();
			try {
				XMLStoreUtils.storeToFile(path, taskid+"_"+position+".xml", tcp);
			} finally {
				lockingInterface.unlock();
			}
		} catch (Exception e) {
			logger.error(e, "Error saving current props");
		}
	}
	
	
	/**
	 * Save current property.
	 *
	 * @param name the name
	 * @param value the value
	 */
	protected synchronized void saveCurrentProperty(String name, String value) {
		saveCurrentProperty(name, value, this.position);
	}
	
	
	/**
	 * Save current property.
	 *
	 * @param name the name
	 * @param value the value
	 * @param position the position
	 */
	protected synchronized void saveCurrentProperty(String name, String value, int position) {
		if (this.taskid == null) return;

		try {
			lockingInterface.lock();
			
			TaskCurrentProps tcp = null;
			try {
				tcp = (TaskCurrentProps) XMLStoreUtils.loadFromFile(path, this.taskid+"_"+position+".xml");
			} finally {
				lockingInterface.unlock();
			}

			// With no stored file, a new one is written that holds only this property.
			if (tcp == null)
			{
				Properties prop = new Properties();
				if ((value != null) && (value.length()!=0))
				{
					prop.put(name, value);
				}
				saveCurrentProperties(prop, position);
				return;
			}
			// A null or empty value removes the property instead of storing it.
			if ((value != null) && (value.length()!=0))
			{
				tcp.addProp(name, value);
			}
			else
			{
				tcp.removeProp(name);
			}
			lockingInterface.lock();
			try {
				XMLStoreUtils.storeToFile(path, taskid+"_"+position+".xml", tcp);
			} finally {
				lockingInterface.unlock();
			}
		} catch (Exception e) {
			logger.error(e,"Error saving current props");
		}
	}
	
	
	/**
	 * Removes the current property file.
	 */
	protected synchronized void removeCurrentPropertyFile() {
	    // Example: task 42 at chain position 3 with the default path gives
	    // "../task/currentProps/42_3.xml".
	    File todel = new File(path+this.taskid+"_"+position+".xml");
	    if (todel.exists()) {
	        todel.delete();
	    }
	}
	
	
	/**
	 * Removes the current property.
	 *
	 * @param name the name
	 */
	protected synchronized void removeCurrentProperty(String name) {
		removeCurrentProperty(name, this.position);
	}
	
	
	/**
	 * Removes the current property.
	 *
	 * @param name the name
	 * @param position the position
	 */
	protected synchronized void removeCurrentProperty(String name, int position) {
		if (this.taskid == null) return;
		try {
			lockingInterface.lock();
			try {
				TaskCurrentProps tcp = (TaskCurrentProps) XMLStoreUtils.loadFromFile(path, this.taskid+"_"+position+".xml");
				tcp.removeProp(name);
				XMLStoreUtils.storeToFile(path, taskid+"_"+position+".xml", tcp);
			} finally {
				lockingInterface.unlock();
			}
		} catch (Exception e) {
			logger.error(e, "Error saving current props");
		}
	}
	
	
	/**
	 * Parses the int property.
	 *
	 * @param props the props
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the int
	 */
	protected int parseIntProperty(Properties props, String name, int defaultValue) {
		int res = defaultValue;
		String tmp = props.getProperty(name);
		if (tmp != null) {
			try {
				res = Integer.parseInt(tmp);
			} catch (NumberFormatException e) {
				logger.warn("Failed to parse property "+name+"="+tmp+". Resetted to "+defaultValue);
			}
		}
		return res;
	}
	
	
	/**
	 * Parses the long property.
	 *
	 * @param props the props
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the long
	 */
	protected long parseLongProperty(Properties props, String name, long defaultValue) {
		long res = defaultValue;
		String tmp = props.getProperty(name);
		if (tmp != null) {
			try {
				res = Long.parseLong(tmp);
			} catch (NumberFormatException e) {
				logger.warn("Failed to parse property "+name+"="+tmp+". Resetted to "+defaultValue);
			}
		}
		return res;
	}
	

	/**
	 * Gets the path.
	 *
	 * @return the path
	 */
	protected String getPath() {
		return path;
	}


	/**
	 * Sets the path.
	 *
	 * @param path the new path
	 */
	protected void setPath(String path) {
		this.path = path;
	}


	/**
	 * Gets the taskexecreqid.
	 *
	 * @return the taskexecreqid
	 */
	public Integer getTaskexecreqid() {
		return taskexecreqid;
	}


	/**
	 * Sets the taskexecreqid.
	 *
	 * @param taskexecreqid the new taskexecreqid
	 */
	public void setTaskexecreqid(Integer taskexecreqid) {
		this.taskexecreqid = taskexecreqid;
	}
    
	/**
	 * Gets the position.
	 *
	 * @return the position
	 */
	public Integer getPosition() {
		return this.position;
	}
	
	
	/**
	 * Sets the position.
	 *
	 * @param position the new position
	 */
	public void setPosition(Integer position) {
		this.position=position;
	}
	
	
	/**
	 * Update task execution percentage.
	 *
	 * @param pct the pct
	 */
	public void updateTaskExecutionPCT(double pct) {
		if (scheduler != null) {
			double minChange = 0.001; // 3 decimal digits for local
			if (HostDetails.getInstance().isRemoteHost())
				minChange = 0.01; // 2 decimal digits for remote hosts
			
			// Values above 1.0 are capped, so reported progress never exceeds 100%.
			pct = Math.min(pct, 1.0);
			
			// A value is sent only when it exceeds the last stored value by more than minChange.
			// Example on a local host with 0.500 stored: 0.5008 is dropped, while 0.502 is stored
			// and becomes the new base.
			if (pct > this.taskExecutionPCT + minChange) {
				if (taskid != null) {
					scheduler.getCommander().updateTaskExecPCT(taskid, pct);
					if (logger.isDebugEnabled()) {
						DecimalFormat df2 = new DecimalFormat( "##0.00" );
						logger.debug("[taskid=%s] execution %s completed", new Object[]{taskid, df2.format(pct*100) + "%"});
					}
				}
				this.taskExecutionPCT = pct;
			} else {
				if (logger.isDebugEnabled()) {
					DecimalFormat df2 = new DecimalFormat( "##0.00" );
					logger.debug("[taskid=%s] execution %s completed (not stored)", new Object[]{taskid, df2.format(pct*100) + "%"});
				}
			}
		}
	}
	
	
	/**
	 * Gets the task execution percentage.
	 *
	 * @return the task execution percentage
	 */
	public double getTaskExecutionPCT() {
		return this.taskExecutionPCT;
	}
	
	
	/* (non-Javadoc)
	 * @see com.lorvitec.scheduler.util.Resumable#suspend(java.lang.Object, long)
	 */
	public boolean suspend(Object key, long timeout) {
		Logger log = Logger.getLogger();
    	log.warn("Task "+taskid+" will be suspended... timeout="+(timeout/1000)+"[s]");
		
		long elapsedTime = this.suspendManager.suspend(this, key, timeout);
		// The timeout is in milliseconds. true means the full timeout passed without a resume.
		if (elapsedTime >=timeout) {
			logger.warn("Reached remote execution timeout. Move to next step.");
			// no more wait for childs
			return true;
		
		} else 
			return false;
	}
	
	
	/**
	 * Suspend.
	 *
	 * @param key the key
	 */
	public void suspend(Object key) {
		Logger logger = Logger.getLogger();
    	logger.warn("Task "+taskid+" will be suspended...");
		this.suspendManager.suspend(key);
	}
	
	
	/**
	 * Resume.
	 *
	 * @param key the key
	 * @param childStatus the child status
	 * @param executionProgres the execution progres
	 * @return true, if successful
	 */
	public final boolean resume(Object key, String childStatus, ExecutionProgres executionProgres) {
		// Stored before the suspended thread is woken, so that thread finds the child status. The
		// key must be a String here.
		this.suspendKeyStatus.put((String)key, new ResumeStatus(childStatus, executionProgres));
		return resume(key);
	}
	
	
	/**
	 * Resume.
	 *
	 * @param key the key
	 * @return true, if successful
	 */
	@Override
	public final boolean resume(Object key) {
		Logger logger = Logger.getLogger();
		logger.warn("Task "+taskid+" will be resumed...");
		return this.suspendManager.resume(key);
	}

	/**
	 * Gets the suspend key status.
	 *
	 * @param key the key
	 * @return the suspend key status
	 */
	public ResumeStatus getSuspendKeyStatus( String key ) { 
		
		// A one-shot read: the entry is removed, so a second call for the same key returns null.
		ResumeStatus resumeStatus = this.suspendKeyStatus.get(key);
		// removes key status 
		this.suspendKeyStatus.remove(key); 

		return resumeStatus; 
	}

	/**
	 * Inits the active threads manager.
	 */
	protected void initActiveThreadsManager() {
		this.activeThreadsManager = new ActiveThreadsManager();
	}
	
	
	/**
	 * Inc active threads.
	 */
	protected void incActiveThreads() {
		// initActiveThreadsManager must run first; the manager is null until then.
		activeThreadsManager.incActiveThreads();
	}
	

	/**
	 * Wait active threads.
	 */
	public void waitActiveThreads() throws InterruptedException {
		activeThreadsManager.waitActiveThreads();		
	}
	
	
	/**
	 * Wait active threads.
	 *
	 * @param threshold the threshold
	 * @throws InterruptedException the interrupted exception
	 */
	public void waitActiveThreads(int threshold) throws InterruptedException{
		activeThreadsManager.waitActiveThreads(threshold);
	}

	
	/**
	 * Wait active threads.
	 *
	 * @param threshold the threshold
	 * @param maxwaittimeout the maxwaittimeout
	 * @throws InterruptedException the interrupted exception
	 * @throws MaxActiveThreadWaitTimeout the max active thread wait timeout
	 */
	public void waitActiveThreads(int threshold, long maxwaittimeout) throws InterruptedException, MaxActiveThreadWaitTimeout {
		activeThreadsManager.waitActiveThreads(threshold, maxwaittimeout);
	}

	/**
	 * Notifies the task that a a Thread (sustaining the execution) has terminated its activity.
	 */
	public void notifyThreadExecutionEnd() {
		this.activeThreadsManager.notifyThreadExecutionEnd();
	}

	
	/**
	 * The Class TaskExecutionCallback.
	 */
	public class TaskExecutionCallback implements ITaskExecutionCallback {
		
		/** The sub task percentage. */
		private double subTaskPCT = 0.0;
		
		/** The sub tasks. */
		private int subTasks;
		
		
		/**
		 * Instantiates a new task execution callback.
		 */
		public TaskExecutionCallback() {
			// With one sub task its progress spans the whole 0.9999 range.
			this.subTasks = 1;
		}
		
		
		/**
		 * Instantiates a new task execution callback.
		 *
		 * @param subTasks the sub tasks
		 */
		public TaskExecutionCallback( int subTasks ) {
			this.subTasks = subTasks;
		}
		
		
		/**
		 * getSubTaskExecutionPCT method.
		 * @return double subTaskPCT
		 */
		public double getSubTaskExecutionPCT() {
			return subTaskPCT;
		}
		
		
		/**
		 * getTaskExecutionPCT method.
		 * @return double getTaskExecutionPCT()
		 */
		public double getTaskExecutionPCT() {
			return AbstractTask.this.getTaskExecutionPCT();
		}

		
		/* (non-Javadoc)
		 * @see com.lorvitec.util.ITaskExecutionCallback#updateExecutionPCT(double)
		 */
		public void updateExecutionPCT(double pct) {
			// Progress that goes backwards or rises above 1.0 is ignored.
			if( (pct < this.subTaskPCT) || (pct > 1.0) ) return;
			
			// Example: 4 sub tasks give 0.249975 each. A sub task moving from 0.2 to 0.6 adds 0.4
			// × 0.249975 = 0.09999. All sub tasks at 1.0 sum to 0.9999, not 1.0.
			double singleSubTaskPCT = 0.9999 / this.subTasks; // a full execution is 0.9999 where 1.0 means completed and error. 
			double thisExecPCT = (pct - this.subTaskPCT);
			double storedPCT = getTaskExecutionPCT();
			AbstractTask.this.updateTaskExecutionPCT(storedPCT + singleSubTaskPCT * thisExecPCT); 
			// A step too small to be stored is kept, so the next report adds it again.
			if (getTaskExecutionPCT() != storedPCT) {
				this.subTaskPCT = pct;
			}
					
		}
	}

	
}
