/*
 * Runs the scheduler process. main prepares the environment and builds one Scheduler. startup
 * re-runs interrupted tasks, loads periodic tasks and starts services. Each task run is a new
 * AbstractTask instance put on a shared java.util.Timer and kept in abstractTaskMap until
 * notifyExecutionEnd removes it and picks the next step: a queued request, a suppressed scheduled
 * run, a periodic reschedule or disabling the task. Task data and status are read and written
 * through the commander, while in-memory sets of stopped and killed ids block new runs. Failed
 * end-of-run handling is parked in unhandledUpdates and retried by checkUnhandledUpdates.
 */
package com.lorvitec.scheduler;

import com.lorvitec.cpit.HostDetails;
import com.lorvitec.cpit.Settings;
import com.lorvitec.cpit.database.AbstractDatabaseHelper;
import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.error.ErrorCodeSolver;
import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.querymanager.QueryManager;
import com.lorvitec.cpit.util.classpath.ClassPathLoader;
import com.lorvitec.cpit.util.mail.MailService;
import com.lorvitec.cpit.util.mail.MailServiceFactory;
import com.lorvitec.cpit.util.math.MathTools;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.util.text.FileBackwardReader;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.scheduler.commander.SchedulerCommanderFactory;
import com.lorvitec.scheduler.commander.SchedulerCommanderInterface;
import com.lorvitec.scheduler.data.ServiceStatus;
import com.lorvitec.scheduler.data.ShutdownHook;
import com.lorvitec.scheduler.data.TaskData;
import com.lorvitec.scheduler.data.TaskExecReq;
import com.lorvitec.scheduler.data.TaskStatus;
import com.lorvitec.scheduler.fsmonitor.TaskExecReqFSInboxMonitor;
import com.lorvitec.scheduler.maintenance.SchedulerAssociatedTask;
import com.lorvitec.scheduler.message.SchedulerCommand;
import com.lorvitec.scheduler.message.SchedulerLogMessage;
import com.lorvitec.scheduler.task.AbstractService;
import com.lorvitec.scheduler.task.AbstractTask;
import com.lorvitec.scheduler.util.PostgresDatabaseValidator;
import com.lorvitec.scheduler.util.SchedulerAudit;
import com.lorvitec.scheduler.util.SchedulerExit;
import com.lorvitec.scheduler.util.SchedulerProcessHandler;
import com.lorvitec.scheduler.util.SchedulerType;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

/**
 * Scheduling entry points (scheduleExecution, stop, kill, schedule, startService and others) are
 * synchronized on the instance, so they run one at a time. The map and lock helpers below can also
 * be called from task and timer threads.
 */
public class Scheduler implements SchedulerInterface {

    /**
     * Text searched for in the backed-up error log to decide whether the last automatic restart
     * followed an out-of-memory error.
     */
    private static final String JAVA_LANG_OUT_OF_MEMORY_ERROR = ErrorCodeSolver.JavaError.OUT_OF_MEMORY.getInString();

    /**
     * Component type id assigned when HostDetails has no current component. main also passes it to
     * checkEventAggregatorScheduling for scheduler 0.
     */
    private static final int PRIMARY_SCHEDULER_COMPONENT_TYPE = 0;

    /**
     * Component id assigned together with PRIMARY_SCHEDULER_COMPONENT_TYPE when HostDetails has no
     * current component definition.
     */
    private static final int SCHEDULER_0_COMPONENT_ID = 2;
    /**
     * Milliseconds. An immediate request for a task already on the timer cancels the pending run
     * only if that run is more than this far in the future; otherwise the task is handled as
     * running.
     */
    private static final int CANCEL_GRACE_PERIOD = 500;

    /**
     * Log file names, resolved against SCHEDULER_LOG_BASE_DIR. The error file is read with
     * BAK_SUFFIX appended, both for the restart log view and for the out-of-memory check.
     */
    private static final String SCHEDULER_OUT_FILE = "scheduler.out";
    private static final String SCHEDULER_ERR_FILE = "scheduler.err";
    private static final String CPIT_LOG_FILE = "cpit.log";
    private static final String SCHEDULER_RESTART_FILE = "scheduler.restart.log";

    private static final String BAK_SUFFIX = ".bak";

    /**
     * Relative path, so it resolves against the process working directory.
     */
    public static final String SCHEDULER_LOG_BASE_DIR = "../log/";

    public static final String CONF_SCHEDULER_ID = "scheduler.id";
    public static final String CONF_SCHEDULER_TYPE = "scheduler.type";

    /**
     * System property read by isRestarted; the value "true" (any case) marks a watchdog restart.
     */
    public static final String SCHEDULER_RESTARTED_SYSTEM_PROP = "scheduler.restarted";
    
    private static final String JAVA_TMP_DIR_PROP = "java.io.tmpdir";

    /**
     * Keys of the per-task maps in taskExecDetails: the planned start Date and the Boolean flag
     * recording that a too-long-execution alert was already raised.
     */
    private String TASK_EXEC_START_TIME = "execStartTime";
    private String TASK_ALERTED_TOO_LONG = "alertTooLong";

    /**
     * Set in main after startup from SchedulerType; it stays false until then.
     */
    private boolean isWSScheduler;

    private Integer schedulerid;
    private Integer componentid;
    private Integer componenttypeid;
    /**
     * Persistence and messaging back end for tasks, statuses and audits. It is created in
     * initScheduler and receives this instance.
     */
    protected SchedulerCommanderInterface commander;

    protected Logger logger = Logger.getLogger(Scheduler.class);

    /**
     * Running or timer-pending task instance per task id. The presence of an id is what
     * isTaskRunningOrScheduled, stop, kill and scheduleExecution test.
     */
    private Map<Integer, AbstractTask> abstractTaskMap;
    /**
     * Per-task execution details keyed by task id. addAbstractTask creates an entry,
     * setAlreadyAlertedTooLongExec may create one, and removeAbstractTask drops it.
     */
    private Map<Integer, Map<String, Object>> taskExecDetails;
    private ServiceExecutorInterface svcExecutor;
    /**
     * Task configuration per task id. Every access in this class synchronizes on the map itself.
     */
    private Map<Integer, TaskData> taskMap;
    /**
     * Tasks whose end-of-run handling failed, mapped to the number of recovery attempts already
     * made. It is a concurrent map so notifyExecutionEnd can add entries while
     * checkUnhandledUpdates iterates.
     */
    private Map<TaskData, Integer> unhandledUpdates;
    /**
     * Next scheduled execution time that a manual immediate run displaced, kept per task so it can
     * be fired once the manual run ends.
     */
    private Map<Integer, Date> unhandledTaskScheduledExecutions;

    /**
     * Per task id, a FIFO list of taskexecreqids waiting for the current run to end.
     * queuedExecutionMap holds the task data stored for each request id. Both are only touched
     * under queuedExecutionLock.
     */
    private HashMap<Integer, LinkedList<Integer>> queuedExecution;
    private Map<Integer, TaskData> queuedExecutionMap;
    private Lock queuedExecutionLock = new ReentrantLock();

    /**
     * Pending action per task id (RESTART, STOP or CLEAN), checked by
     * checkAfterTaskExecutionActions after a run ends.
     */
    private Map<Integer, String> afterTaskExecutionRequest;

    /**
     * Ids in stoppedTask make scheduleExecution disable the task instead of running it, until
     * schedule removes the id. Ids in killedTask block runs until removeKilledTask is called.
     */
    private Set<Integer> stoppedTask;
    private Set<Integer> killedTask;
    /**
     * Single timer shared by every task run; instances are handed to tasks through setTimer.
     */
    private Timer timer = null;

    /**
     * True only while startup replays recovery tasks. scheduleExecutionImpl and startService copy
     * it into each task or service they create.
     */
    private boolean recoveryMode;

    // static-final for request execution return
    private static final String RETRY = "RETRY";
    /**
     * DONE is also written as the request status when popEnquedExecution hands a queued request to
     * execution.
     */
    protected static final String DONE = "DONE";
    private static final String NOTHING_TO_KILL = "NOTHING_TO_KILL";
    private static final String ALREADY_STOPPED = "ALREADY_STOPPED";
    private static final String ALREADY_RUNNING = "ALREADY_RUNNING";
    private static final String ALREADY_SCHEDULED = "ALREADY_SCHEDULED";
    private static final String ENQUEUED = "ENQUEUED";
    private static final String NOT_IMPLEMENTED = "NOT_IMPLEMENTED";

    /**
     * Upper bound on recovery attempts for one entry in unhandledUpdates.
     */
    private static final int MAX_RETRIES = 5;

    private Date startDate;
    
    /**
     * Set by main before startup, so getInstance returns null in any process that does not go
     * through main.
     */
    private static Scheduler instance;

    /**
     * The synchronized wrappers and the concurrent map of unhandled updates cover maps that are
     * read or written outside the scheduler lock. The other maps are guarded by synchronized
     * blocks or by queuedExecutionLock.
     */
    public Scheduler(String type, ArrayList<Integer> schedidlist, Properties props) {
        abstractTaskMap = Collections.synchronizedMap(new HashMap<>());
        taskExecDetails = Collections.synchronizedMap(new HashMap<>());
        taskMap = new HashMap<>();
        stoppedTask = new HashSet<>();
        killedTask = new HashSet<>();
        queuedExecution = new HashMap<>();
        queuedExecutionMap = new HashMap<>();
        unhandledUpdates = new ConcurrentHashMap<>();
        unhandledTaskScheduledExecutions = Collections.synchronizedMap(new HashMap<>());
        afterTaskExecutionRequest = new HashMap<>();

        startDate = new Date();

        // Non-daemon timer thread, so pending timer tasks keep the JVM alive after main returns.
        timer = new Timer(false);

        // Called last, after every map exists, because the commander factory receives this
        // instance.
        initScheduler(type, schedidlist, props);
    }

    protected void initScheduler(String type, ArrayList<Integer> schedidlist, Properties props) {
        // The list must have at least one element, and only its first id becomes schedulerid; the
        // whole list is still passed to resetEnqueuedTasks.
        Integer schedid = schedidlist.get(0);

        logger.info("Starting up scheduler instance #" + schedid);

        if (schedid != null) {
            schedulerid = schedid;
        }

        // only for debug
        if (logger.isDebugEnabled()) {
            logger.debug("Scanning for commander with type: " + type);
        }

        // Commander chosen by the type string; the scheduler passes itself so the commander can
        // call back into it.
        commander = SchedulerCommanderFactory.getInstance(type, null, this, logger);

        logger.info("Initialized commander: " + commander.getClass().getSimpleName());

        // A null first id resets enqueued tasks for every scheduler, not just this one.
        if (schedid != null) {
            logger.info("[Scheduler] Reset Enqueued Tasks for scheduler #" + schedid);

            commander.resetEnqueuedTasks(schedidlist);
        } else {
            logger.info("[Scheduler] Reset all Enqueued Tasks");

            commander.resetEnqueuedTasks(null);
        }

        HostDetails hd = HostDetails.getInstance();
        // Both component ids come from the current component when its id is known. Otherwise the
        // fixed fallback pair below is used and an error is logged.
        if (hd != null && hd.getCurrentComponent() != null && hd.getCurrentComponent().getComponentid() != null) {
            componentid = hd.getCurrentComponent().getComponentid().intValue();
            componenttypeid = hd.getCurrentComponent().getComptypeid().intValue();
        } else {
            logger.error(
                    "[initScheduler - HostDetails] Could not find component definition script. Assuming this is a developer environment. Set componentid=2 and componenttypeid=0\n");
            componentid = SCHEDULER_0_COMPONENT_ID;
            componenttypeid = PRIMARY_SCHEDULER_COMPONENT_TYPE;
        }
    }

    public synchronized void startup(Integer schedulerID, boolean isRegistering) {
        try {
            // recovery running tasks
            logger.info("[Scheduler] Recovering tasks");

            // Raised only around the recovery loop, so recovered tasks are created with recovery
            // mode on and tasks loaded afterwards with it off.
            recoveryMode = true;
            List<TaskData> rtasks = commander.getRecoveryTasks();
            List<Integer> recoveredTasks = new ArrayList<>();

            // set status of the tasks to recover
            commander.setRecoveryTaskStatus(rtasks);

            // Each recovery task is scheduled for immediate execution with no properties. A
            // failure for one task is logged and the loop continues with the next.
            for (TaskData t : rtasks) {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Recovering task " + t.getName() + "[" + t.getTaskid() + "]");
                    }

                    scheduleExecution(t, null, null, null, true);

                    recoveredTasks.add(t.getTaskid());
                } catch (SchedulerException ec) {
                    logger.error(ec, "Unable to correctly recover taskid " + t.getTaskid());
                }
            }
            recoveryMode = false;
            logger.info("[Scheduler] Recovered tasks " + recoveredTasks);
            recoveredTasks = null;

            // start tasks
            List<TaskData> stasks = commander.getScheduledTasks(schedulerid);
            logger.info("[Scheduler] Loading scheduled tasks. " + stasks);

            // Only periodic, non-service tasks are loaded here. Tasks with period 0 and services
            // are skipped; services are started in the next block.
            for (TaskData t : stasks) {
                try {
                    if (t.getPeriod() > 0 && !t.isService()) {
                        // The configuration goes into taskMap before the run is scheduled, so
                        // getTaskFromTaskMap finds it once the task starts.
                        putTask(t);

                        if (logger.isDebugEnabled()) {
                            logger.debug("Task " + t.getName() + "[" + t.getTaskid() + "] scheduled.");
                        }

                        // Non-immediate, so scheduleExecutionImpl computes the first start with
                        // calcNextStart from the task start time and period.
                        scheduleExecution(t, null, null, null, false);
                    }
                } catch (SchedulerException ec) {
                    logger.error(ec, "Unable to correctly start up taskid " + t.getTaskid());
                }
            }

            // start services
            logger.info("[Scheduler] Loading scheduled services");
            // A null list means no services to start. Each enabled service is started through its
            // own SchedulerCommand, and an exception on one is logged without stopping the rest.
            stasks = commander.getConfiguredServices(schedulerid);
            if (stasks != null) {
                for (TaskData s : stasks) {
                    if (s.isEnabled()) {
                        try {

                            SchedulerCommand cmd = new SchedulerCommand();
                            cmd.setTask(s);
                            startService(cmd);

                            if (logger.isDebugEnabled()) {
                                logger.debug("Service " + s.getName() + "[" + s.getTaskid() + "] started.");
                            }
                        } catch (Exception e) {
                            logger.error(e, "Exception detected starting service");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception outside the per-task and per-service catches, such as a commander
            // lookup failing, ends the process with status 1.
            logger.error(ex, "Unable to correctly startup Scheduler... process must be restarted!");
            System.exit(1);
        }
    }

    public void putTask(TaskData task) {
        synchronized (taskMap) {
            if (taskMap.containsKey(task.getTaskid())) {
                taskMap.remove(task.getTaskid());
            }
            // Stores the result of task.clone() rather than the caller's object, replacing any
            // entry already held for the id.
            taskMap.put(task.getTaskid(), task.clone());
        }
    }

    public void reloadTaskConf(SchedulerCommand cmd) {
        if (cmd == null || cmd.getTask() == null) {
            return;
        }

        // The running instance decides whether the new properties must also be pushed to a live
        // task; without one only taskMap is updated.
        AbstractTask at = abstractTaskMap.get(cmd.getTaskid());

        if (at != null) {
            logger.info("Requested reconfiguration for task: " + cmd.getTaskid());

            synchronized (taskMap) {
                // clone task
                TaskData clonedTaskP = cmd.getTask().clone();

                if (taskMap.containsKey(clonedTaskP.getTaskid())) {
                    taskMap.remove(clonedTaskP.getTaskid());
                }
                taskMap.put(clonedTaskP.getTaskid(), clonedTaskP);

                // Runs inside the taskMap lock, so readers of taskMap don't see the new entry
                // before the running task has loaded the same properties.
                at.loadTaskConfiguration(clonedTaskP.getProperties());
            }
        } else {
            synchronized (taskMap) {
                TaskData clonedTaskP = cmd.getTask().clone();
                if (taskMap.containsKey(clonedTaskP.getTaskid())) {
                    taskMap.remove(clonedTaskP.getTaskid());
                }
                taskMap.put(clonedTaskP.getTaskid(), clonedTaskP);
            }
        }
    }

    public void removeTask(TaskData task) {
        synchronized (taskMap) {
            if (taskMap.containsKey(task.getTaskid())) {
                taskMap.remove(task.getTaskid());
            }
        }
    }

    @Override
    public TaskData getTaskFromTaskMap(Integer taskid) {
        synchronized (taskMap) {
            // Returns the stored object itself, so changes the caller makes to it affect the map
            // entry.
            return taskMap.get(taskid);
        }
    }

    public void setEnabledTaskInTaskMap(Integer taskid, Integer enabled) {
        synchronized (taskMap) {
            // The id must already be in taskMap; the stored object is changed in place and put
            // back under the same key.
            TaskData tmp = taskMap.get(taskid);
            tmp.setEnabled(enabled);
            taskMap.remove(taskid);
            taskMap.put(taskid, tmp);
        }
    }

    public void modifyPropInTaskMap(Integer taskid, Properties pnew) {
        synchronized (taskMap) {
            if (pnew != null) {
                TaskData tmp = taskMap.get(taskid);
                // A null pnew leaves the entry untouched; otherwise the entry (which must exist)
                // gets Properties.clone(), a new table holding the same keys and values.
                tmp.setProperties((Properties) pnew.clone());
                taskMap.remove(taskid);
                taskMap.put(taskid, tmp);
            }
        }
    }

    /**
     * Put after execution actions into queue. After notifyExecutionEnd execution, Scheduler will process the action
     * requests.
     *
     * @param taskid
     *        - task id
     * @param action
     *        - action ('RESTART', 'STOP', 'CLEAN')
     */
    public void putAfterTaskExecutionActions(Integer taskid, String action) {
        synchronized (afterTaskExecutionRequest) {
            afterTaskExecutionRequest.put(taskid, action);
        }
    }

    private void checkAfterTaskExecutionActions(Integer taskid) {
        String action = null;
        synchronized (afterTaskExecutionRequest) {
            // Only the action is read here; what it triggers runs outside the lock so the lock
            // isn't held through the long waits.
            if (afterTaskExecutionRequest.containsKey(taskid)) {
                // get requested action
                action = afterTaskExecutionRequest.get(taskid);
            }
        }

        if (!StringTools.isEmpty(action)) {
            // Values other than the three known actions are ignored. RESTART and CLEAN each wait
            // 30 seconds and then launch an external command. STOP sends an audit, cancels the
            // timer and stops the commander.
            if ("RESTART".equals(action)) {
                this.restart();
            } else if ("STOP".equals(action)) {
                this.shutdown();
            } else if ("CLEAN".equals(action)) {
                this.cleanAndRestart();
            }
        }
    }

    /**
     * Notify execution end. Handle enqueue request, retry logic, scheduled execution repeat logic and disable task (if
     * it is not repeatable).
     *
     * @param taskid
     *        - task id
     * @param props
     *        - execution end command properties (ExecutionEndCommand)
     */
    public void notifyExecutionEnd(Integer taskid, Properties props) {
        TaskData task = null;

        try {
            // If loading the task or handling its end fails, a bare TaskData holding only the
            // taskid is queued for checkUnhandledUpdates, which retries on the task as then stored.
            task = commander.getTask(taskid, true);

            // A task the commander doesn't return is not processed, and no after-execution action
            // is checked for it.
            if (task != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("[notifyExecutionEnd] " + task.isEnabled() + " - " + task.getPeriod());
                }

                // Runs before the after-execution actions, so a restart or shutdown requested
                // during the run happens only after the next execution is scheduled or the task
                // disabled.
                doNotifyExecutionEnd(task, props);

                // check after execution properties
                checkAfterTaskExecutionActions(taskid);
            }
        } catch (Exception ex) {
            task = new TaskData();
            task.setTaskid(taskid);

            unhandledUpdates.put(task, 0);

            logger.error(ex, "Unable to handle update for taskid " + task.getTaskid());
        }
    }

    private void doNotifyExecutionEnd(TaskData task, Properties executionEndCommandProperties) throws Exception {
        // Must come first. scheduleExecution returns ALREADY_SCHEDULED for a non-immediate request
        // while the id is still in abstractTaskMap, so a periodic reschedule would be dropped
        // without this removal.
        removeAbstractTask(task.getTaskid());

        // A queued request takes precedence over everything else. It runs immediately with the
        // properties it was queued with, and the periodic schedule resumes when that run ends.
        TaskData ee = popEnquedExecution(task.getTaskid());
        if (ee != null) {
            scheduleExecution(ee, null, ee.getProperties(), null, true);
        } else {
            try {
                // Only an end command carrying task.execute.scheduled.exec.after.run looks for a
                // scheduled run that a manual execution displaced.
                if (executionEndCommandProperties != null
                        && executionEndCommandProperties.containsKey("task.execute.scheduled.exec.after.run")) {
                    Date suppressedExecTime = checkIfSuppressedScheduledExecutionHaveToBeTriggered(task.getTaskid());
                    logger
                            .info("task " + task.getTaskid()
                                    + " check for suppressed scheduled executions - suppressed execution time: "
                                    + (suppressedExecTime == null ? "NA" : suppressedExecTime));

                    if (suppressedExecTime != null) {
                        // reload task
                        task = commander.getTask(task.getTaskid(), false);

                        // The displaced run fires now with the freshly loaded task, and the method
                        // returns without rescheduling; the periodic schedule is set again when
                        // this run ends.
                        scheduleExecution(task, null, task.getProperties(), executionEndCommandProperties, true);
                        return;
                    }
                }
            } catch (Exception e) {
                // A failure while checking or firing the displaced run is only logged; control
                // falls through to the normal rescheduling below.
                logger.error(e, "Error during execution of scheduled already expired scheduled exec");
            }

            // Periodic enabled tasks are scheduled again. Disabled or one-shot (period 0) tasks
            // are disabled through the commander instead.
            if (task.isEnabled() && task.getPeriod() > 0) {
                Properties sprops = null;
                Properties cprops = null;

                // The end properties reach scheduleExecutionImpl as props only when they request a
                // retry delay, and as confextprops only when they ask to mask the status update;
                // otherwise both stay null.
                if (executionEndCommandProperties != null
                        && executionEndCommandProperties.containsKey("schedule.retry.after")) {
                    sprops = executionEndCommandProperties;
                }

                if (executionEndCommandProperties != null
                        && executionEndCommandProperties.containsKey("mask.ignored.run")) {
                    cprops = executionEndCommandProperties;
                }

                scheduleExecution(task, null, sprops, cprops, false);
            } else {
                commander.disableTask(task);
            }
        }
    }

    private Date checkIfSuppressedScheduledExecutionHaveToBeTriggered(Integer taskid) {
        // The stored time is removed whether or not it is returned. Example: stored 10:00 and now
        // 10:05 returns 10:00. Stored 10:10 at 10:05 drops the entry and returns null.
        Date unexecutedScheduledExec = unhandledTaskScheduledExecutions.get(taskid);
        if (unexecutedScheduledExec != null) {
            // clear unexecuted scheduled exec from map
            unhandledTaskScheduledExecutions.remove(taskid);

            if (unexecutedScheduledExec.getTime() < System.currentTimeMillis()) {
                return unexecutedScheduledExec;
            }
        }
        return null;
    }

    public AbstractTask getRunningTask(Integer taskid) {
        // A null id answers null without touching the map.
        if (taskid == null) {
            return null;
        }

        synchronized (abstractTaskMap) {
            return abstractTaskMap.get(taskid);
        }
    }

    public int getRunningTask() {
        synchronized (abstractTaskMap) {
            return abstractTaskMap.size();
        }
    }

    @Override
    public Set<Integer> getRunningTasksList() {
        synchronized (abstractTaskMap) {
            // Returns a copy taken under the lock, so callers can iterate it while tasks start and
            // end.
            Set<Integer> lst = new HashSet<>();

            for (Integer i : abstractTaskMap.keySet()) {
                lst.add(i);
            }

            return lst;
        }
    }

    /**
     * Remove abstract task entry from running tasks map.
     *
     * @param taskid
     *        - task id
     */
    public void removeAbstractTask(Integer taskid) {
        synchronized (abstractTaskMap) {
            abstractTaskMap.remove(taskid);
            // Execution details go together with the running entry, so isAlreadyAlertedTooLongExec
            // and getTaskStartTime need a task that is still in abstractTaskMap.
            if (taskExecDetails.containsKey(taskid)) {
                taskExecDetails.remove(taskid);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Removing task from map: " + taskid);
            }
        }
    }

    /**
     * Remove killed task entry.
     *
     * @param taskid
     *        - task id
     */
    public void removeKilledTask(Integer taskid) {
        synchronized (killedTask) {
            killedTask.remove(taskid);
        }
    }

    /**
     * Check if selected task if running or scheduled.
     *
     * @param taskid
     *        - task id
     *
     * @return true if task is running or scheduled, false otherwise
     */
    public boolean isTaskRunningOrScheduled(Integer taskid) {
        if (taskid == null) {
            return false;
        }

        synchronized (abstractTaskMap) {
            // True both for a run waiting on the timer and for one executing, since both stay in
            // abstractTaskMap until they are removed.
            if (abstractTaskMap.containsKey(taskid)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Date getTaskStartTime(Integer taskid) {
        synchronized (taskExecDetails) {
            // An entry for the id must exist. The value is the planned start stored by
            // addAbstractTask, not the moment the timer fired.
            return (Date) (taskExecDetails.get(taskid).get(TASK_EXEC_START_TIME));
        }
    }

    public Boolean isAlreadyAlertedTooLongExec(Integer taskid) {
        synchronized (taskExecDetails) {
            // A missing flag inside an existing entry reads as false; the entry itself must exist.
            Boolean alert = (Boolean) (taskExecDetails.get(taskid).get(TASK_ALERTED_TOO_LONG));
            if (alert == null) {
                return Boolean.FALSE;
            } else {
                return alert.booleanValue();
            }
        }
    }

    public void setAlreadyAlertedTooLongExec(Integer taskid, Boolean alerted) {
        synchronized (abstractTaskMap) {
            // If no details exist yet, a new map is created holding only the alert flag, so
            // getTaskStartTime has no start time for that task.
            Map<String, Object> execDetails = taskExecDetails.get(taskid);
            if (execDetails == null) {
                HashMap<String, Object> details = new HashMap<>();
                details.put(TASK_ALERTED_TOO_LONG, alerted);
                taskExecDetails.put(taskid, details);
            } else {
                execDetails.put(TASK_ALERTED_TOO_LONG, alerted);
            }
        }

    }

    public Long getTaskWarnTimeOut(Integer taskid) {
        synchronized (abstractTaskMap) {
            AbstractTask at = abstractTaskMap.get(taskid);

            if (at != null) {
                // Returns null when the task has no running instance.
                return at.getWarnPeriodTimeout();
            }
        }
        return null;
    }

    public void setUnhandledUpdate(TaskData task) {
        // Starts the entry at zero recovery attempts; a later call with an equal key resets the
        // count.
        unhandledUpdates.put(task, 0);
    }

    public void checkUnhandledUpdates() {
        checkUnhandledUpdates(null);
    }

    /**
     * Retries doNotifyExecutionEnd for each pending update on the task as now stored. Each update
     * is taken out of the map, and the failed ones are put back from tmp, so updates added
     * meanwhile stay. Successful updates are dropped, as are the ids in notProcessTaskist, because
     * they are never copied into tmp.
     */
    public synchronized void checkUnhandledUpdates(List<Integer> notProcessTaskist) {
        if (notProcessTaskist == null) {
            notProcessTaskist = new ArrayList<>();
        }
        if (!unhandledUpdates.isEmpty()) {
            Map<TaskData, Integer> tmp = new HashMap<>();

            for (TaskData task : unhandledUpdates.keySet()) {
                // The entry is removed before processing, and only failures below MAX_RETRIES are
                // put back, through tmp after the loop. Removing while iterating is allowed by the
                // concurrent map's weakly consistent iterator.
                int retries = unhandledUpdates.remove(task).intValue();

                try {

                    if (notProcessTaskist.contains(task.getTaskid())) {
                        continue; // not process
                    }

                    logger.info("Trying to recover update for taskid " + task.getTaskid() + " - retries=" + retries);

                    // Uses the task as stored now, not the failed snapshot, with no end
                    // properties, so retry, mask and suppressed-run handling don't apply to a
                    // recovered update.
                    doNotifyExecutionEnd(commander.getTask(task.getTaskid(), true), null);

                    logger.info("Update recovered succesfully for taskid " + task.getTaskid() + " - retries=" + retries);
                } catch (Exception e) {
                    logger.warn(e, "Unable to recover update for taskid " + task.getTaskid() + " - retries=" + retries);

                    // Trace: notifyExecutionEnd stores 0. Failures at 0, 1, 2, 3 and 4 put the
                    // entry back with 1 to 5. A failure at 5 drops it, giving six recovery
                    // attempts at most.
                    if (retries < MAX_RETRIES) {
                        retries++;
                        tmp.put(task, retries);
                    }
                }
            }

            unhandledUpdates.putAll(tmp);
        }
    }

    private synchronized String scheduleExecution(TaskData task, TaskExecReq ter, Properties props,
            Properties confextprops, boolean immediateExecution) throws SchedulerException {
        Integer taskid = task.getTaskid();

        Integer taskexecreqid = null;

        // The request id is used only in log messages here; scheduleExecutionImpl reads it again
        // itself.
        if (ter != null) {
            taskexecreqid = ter.getTaskexecreqid();
        }

        // Checks if requested task execution has been already stopped or killed
        if (stoppedTask.contains(taskid)) {
            // A stopped id disables the task in the commander instead of running it. The id stays
            // blocked until schedule removes it from stoppedTask.
            logger.info("Task has been already stopped. Disabling task " + taskid);

            commander.disableTask(task);

            return ALREADY_STOPPED;
        }

        if (killedTask.contains(taskid)) {
            // With immediateExecution the props must be non-null here. Both task.isenqueueable and
            // task.force.enqueue must be "true" to queue a run for a killed task whose thread
            // hasn't ended.
            if (immediateExecution && StringTools.notEmpty(props.getProperty("task.isenqueueable"))
                    && Boolean.TRUE.equals(Boolean.valueOf(props.getProperty("task.isenqueueable")))
                    && StringTools.notEmpty(props.getProperty("task.force.enqueue"))
                    && Boolean.TRUE.equals(Boolean.valueOf(props.getProperty("task.force.enqueue")))) {
                // One execution of task has been requested but has been killed (and the main thread
                // has not yet terminated)-> if task is configured to support enqueue, enqueue (one)
                // execution;
                enqueueExecution(task);

                logger.info("Task " + taskid
                        + " has been killed but not yet terminated; execution requested is enqueued");
                return ENQUEUED;
            } else {
                logger
                        .warn("Task has been killed but main task thread has not yet ended. Ignoring execution for task "
                                + taskid);
                // A killed id otherwise returns this code and schedules nothing until
                // removeKilledTask clears it.
                return "KILLED_BUT_NOT_TERMINATED";
            }
        }

        TaskStatus taskStatus = null;
        try {
            // A failed lookup is logged and treated like a missing status, so status errors don't
            // block scheduling.
            taskStatus = commander.getTaskStatus(taskid);
        } catch (Exception e) {
            logger.error(e, "Error loading task status for task: " + taskid);
        }

        if (taskStatus == null) {
            // Fallback status UNKNOWN with no next execution; it is not RUNNING, so only the
            // timing check below decides.
            taskStatus = new TaskStatus();
            taskStatus.setTaskid(taskid.intValue());
            taskStatus.setStatus("UNKNOWN");
        }

        boolean onPolicyReached = false; // next scheduled execution is beyond the cancel grace period

        // The rest of this block handles a task that already has an instance, either waiting on
        // the timer or executing.
        if (abstractTaskMap.containsKey(taskid)) {
            AbstractTask at = abstractTaskMap.get(taskid);

            // Only immediate requests can replace an existing run; a periodic or recovery schedule
            // for an id already present changes nothing.
            if (!immediateExecution) {
                // already scheduled -- but is manual run...
                logger.warn("Task %s (taskexecreqid %s) already scheduled at %s", taskid, taskexecreqid,
                        DateTools.toString(new Date(at.scheduledExecutionTime()), "yyyy-MM-dd HH:mm:ss.S"));
                return ALREADY_SCHEDULED;
            }

            // check if task is running or already scheduled for execution next
            // CANCEL_GRACE_PERIOD millis
            onPolicyReached =
                    at.scheduledExecutionTime() > (System.currentTimeMillis() + CANCEL_GRACE_PERIOD);

            // check again taskstatus

            if ("RUNNING".equals(taskStatus.getStatus()) || !onPolicyReached) {
                // if enqueueable -> enqueue!
                if (StringTools.notEmpty(props.getProperty("task.isenqueueable"))
                        && Boolean.TRUE.equals(Boolean.valueOf(props.getProperty("task.isenqueueable")))) {
                    enqueueExecution(task);

                    logger.info("Task %s (taskexecreqid %s) already running; immediate execution enqueued", taskid,
                            taskexecreqid);

                    return ENQUEUED;
                } else if (StringTools.notEmpty(props.getProperty("task.force.enqueue"))
                        && Boolean.TRUE.equals(Boolean.valueOf(props.getProperty("task.force.enqueue")))) {
                    // otherwise, if prop('task.force.enqueue') is set, then force enqueue
                    enqueueExecution(task);

                    logger.info("Task %s (taskexecreqid %s) is running; forcing enqueued execution", taskid,
                            taskexecreqid);

                    return ENQUEUED;
                }

                logger.warn("Task %s (taskexecreqid %s) already running; immediate execution ignored", taskid,
                        taskexecreqid);

                return ALREADY_RUNNING;
            }

            // cancel task if it is not running and counter has'n expired

            // cancel next scheduled for execution
            at.cancel();
            removeAbstractTask(taskid);

            Date nextExecTime = null;

            // Only enabled tasks remember the displaced run. With
            // task.execute.scheduled.exec.after.run in confextprops any earlier remembered time is
            // dropped instead; otherwise the next execution time is kept for doNotifyExecutionEnd.
            if (task.isEnabled()) {
                nextExecTime = taskStatus.getNextexects();

                if (nextExecTime != null) {
                    // only if not execute next scheduled exec after this manual execution
                    if (confextprops != null
                            && confextprops.containsKey("task.execute.scheduled.exec.after.run")) {
                        if (unhandledTaskScheduledExecutions.containsKey(taskid)) {
                            unhandledTaskScheduledExecutions.remove(taskid);
                        }
                    } else {
                        // add scheduled but unexecuted task into map; it has to be triggered when manual
                        // execution is finished
                        unhandledTaskScheduledExecutions.put(taskid, nextExecTime);
                    }
                }
            }

            // remove next exec time
            taskStatus.setNextexects((Date) null);
            // Clears the stored next execution before scheduleExecutionImpl writes the new WAITING
            // status with the immediate start time.
            commander.updateTaskStatusNextexec(taskStatus);

            logger.info(
                    "Task %s (taskexecreqid %s) cancelled - starting immediate execution - previous nextExec: %s",
                    taskid, taskexecreqid,
                    (nextExecTime == null ? "N/A" : DateTools.toString(nextExecTime, "yyyy-MM-dd HH:mm:ss")));
        }

        // schedule
        logger.info("Schedule execution for task %s (taskexecreqid %s, immediateExecution %s, taskstatus %s, period %s)",
                taskid, taskexecreqid, immediateExecution,
                (taskStatus != null ? taskStatus.getStatus() : "NA"), onPolicyReached);

        // Everything that blocks or replaces a run has been handled above; the implementation only
        // computes the start and creates the task.
        scheduleExecutionImpl(task, ter, props, confextprops, immediateExecution);

        return DONE;
    }

    private synchronized void scheduleExecutionImpl(TaskData task, TaskExecReq ter, Properties props,
            Properties confextprops, boolean immediateExecution) throws SchedulerException {
        Integer taskid = task.getTaskid();
        Integer taskexecreqid = null;

        if (ter != null && ter.getTaskexecreqid() != null) {
            taskexecreqid = ter.getTaskexecreqid();
        }

        long now = System.currentTimeMillis();
        long period;
        long nextStart;

        if (logger.isDebugEnabled()) {
            logger.debug("[scheduleExecutionImpl] for task [" + taskid + "] immediateExecution=" + immediateExecution);
        }

        if (immediateExecution) {
            // An immediate run starts now, ignoring the task start time and period, but the
            // end-time check below still applies.
            nextStart = now;
        } else {
            // calc of next start time
            period = task.getPeriod();

            if (props != null && props.containsKey("schedule.retry.after")) {
                // The is.retry marker is written into props, and at.init(props, 0) later passes it
                // to the new task instance.
                props.put("is.retry", Boolean.TRUE.toString());

                try {
                    // The value is in seconds. Example: "30" gives a period of 30,000 ms for this
                    // computation only. An unparsable value is logged and the task period is kept.
                    long retryperiod = Long.parseLong(props.getProperty("schedule.retry.after"));
                    period = retryperiod * 1000;

                    logger.info("Rescheduling task for retry operation in %sms (taskid %s, taskexecreqid %s)", period,
                            taskid, taskexecreqid);
                } catch (NumberFormatException e) {
                    logger.error(e, "Bad configured 'task retry after' (taskid %s, taskexecreqid %s)", taskid,
                            taskexecreqid);
                }
            }

            // Aligns to the task start time; see calcNextStart for how the grid and DST are
            // handled.
            nextStart = calcNextStart(now, task.getStartts().getTime(), period);
        }

        // A start later than the task end time disables the task, and no instance is created.
        // Example: end at 12:00 and next start at 12:05 disables it.
        if (nextStart > task.getEndts().getTime()) {
            // disable because maximum validity has been reached
            logger.info("Task maximum validity has been reached. Disabling task id %s (taskexecreqid %s)", taskid,
                    taskexecreqid);

            commander.disableTask(task);

        } else {
            TaskStatus ts;
            Date nextExecTs = new Date(nextStart);

            ts = new TaskStatus();

            // masked execution validation check call
            try {
                boolean ignoreUpdate = false;

                // mask.ignored.run in confextprops skips the WAITING status write; the run is
                // still scheduled.
                if (confextprops != null && confextprops.containsKey("mask.ignored.run")) {
                    ignoreUpdate = true;
                }

                if (!ignoreUpdate) {
                    ts.setTaskid(taskid.intValue());
                    ts.setTs(new Date());
                    ts.setNextexects(nextExecTs);
                    // WAITING with the computed next execution is written before the instance
                    // exists, so a failure below overwrites it with ABORTED.
                    ts.setStatus("WAITING");

                    commander.updateTaskStatusNextexec(ts);

                    if (logger.isDebugEnabled()) {
                        logger.debug("CHANGE: " + taskid + " -- " + "WAITING");
                    }

                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Update status ignored due to mask validation (taskid %s, taskexecreqid %s)",
                                taskid, taskexecreqid);
                    }
                }
            } catch (Exception e) {
                logger.error(e, "Error detected during task mask validation (taskid %s, taskexecreqid %s)", taskid,
                        taskexecreqid);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Changed status for:" + ts.getTaskid() + " to: " + ts.getStatus() + " nextExec: "
                        + nextExecTs + " -- (schedulerid:" + schedulerid + ", componentid:" + componentid
                        + ", componenttypeid:" + componenttypeid + ")");
            }

            // The task receives tstatus, the result of ts.clone(), while the ClassNotFound branch
            // below writes ABORTED into ts itself.
            TaskStatus tstatus = ts.clone();
            try {
                // instantiate task

                logger.info("Instantiating class %s (taskid %s, taskexecreqid %s)", task.getClassname(), taskid,
                        taskexecreqid);

                AbstractTask at;

                try {
                    // A new instance is created by reflection for every run, since a
                    // java.util.TimerTask can be scheduled only once. The class needs an
                    // accessible no-argument constructor.
                    at = (AbstractTask) Class.forName(task.getClassname()).newInstance();
                } catch (ClassNotFoundException e) {
                    logger.error(ErrorCode.SCHEDULER_LINKAGE_ERROR, e,
                            "LinkageError occurred during execution of task: " + taskid + ". Cannot found class: "
                                    + task.getClassname());

                    ts.setTaskid(taskid.intValue());
                    ts.setTs(new Date());
                    ts.setNextexects((Date) null);
                    ts.setStatus("ABORTED");

                    // ABORTED with no next execution is stored for a missing class. The rethrown
                    // exception then reaches the outer catch, which writes ABORTED again via
                    // tstatus and wraps it.
                    commander.updateTaskStatusNextexec(ts);

                    if (logger.isDebugEnabled()) {
                        logger.debug("ABORTING TASK EXECUTION: " + taskid + " -- " + "ABORTED");
                    }

                    throw e;
                } catch (LinkageError err) {
                    logger.error(ErrorCode.SCHEDULER_LINKAGE_ERROR, err,
                            "LinkageError occurred during execution of task: " + taskid + " instantiating class: "
                                    + task.getClassname());

                    SchedulerException ec = new SchedulerException();
                    // A LinkageError is not an Exception, so it is wrapped here for the outer
                    // catch and for callers declaring SchedulerException.
                    ec.add(err);

                    throw ec;
                }

                at.setRecoveryMode(recoveryMode);

                at.setTaskid(taskid);
                at.setTaskPeriod(task.getPeriod());

                at.setPosition(0);

                at.setSchedulerid(schedulerid);
                at.setComponentId(componentid);
                at.setComponenttypeId(componenttypeid);
                at.setScheduler(this);
                at.setTaskStatus(tstatus);
                at.setTimer(timer);

                if (task.getSrcid() != null) {
                    at.setSrcid(task.getSrcid());
                }

                // The request's id has priority. Otherwise a numeric taskexecreqid property
                // (schedule puts it there) is used, and a bad value is only logged.
                if (taskexecreqid != null) {
                    at.setTaskexecreqid(taskexecreqid);
                } else {
                    // set taskexecreqid from props.
                    try {
                        if (task.getProperties() != null
                                && !StringTools.isEmpty(task.getProperties().getProperty("taskexecreqid"))) {
                            Integer terId = Integer.parseInt(task.getProperties().getProperty("taskexecreqid"));
                            at.setTaskexecreqid(terId);
                        }
                    } catch (Exception e) {
                        logger.warn("Cannot set taskexecreqid %s for task %s", taskexecreqid, taskid);
                    }
                }

                try {
                    // set parameter set id
                    if (task.getProperties() != null
                            && !StringTools.isEmpty(task.getProperties().getProperty("taskpsetid"))) {
                        // The same parameter set id is set as both the current and the requested
                        // one.
                        Integer tpId = Integer.parseInt(task.getProperties().getProperty("taskpsetid"));
                        at.setTaskPsetId(tpId);

                        at.setRequestedTaskPsetId(tpId);
                    }

                } catch (Exception e) {
                    logger.warn("Cannot set taskpseid for task %s (taskexecreqid %s)", taskid, taskexecreqid);
                }

                // Without properties the task uses its no-argument init; otherwise it receives
                // them with position 0.
                if (props == null) {
                    at.init();
                } else {
                    at.init(props, 0);
                }

                // false means another instance for the id appeared meanwhile; the new one is then
                // not put on the timer.
                boolean added = addAbstractTask(taskid, at, nextExecTs);
                if (added) {
                    long millis = (nextStart - System.currentTimeMillis());
                    // A start already in the past runs right away. Example: nextStart 200 ms
                    // before now gives -200, clamped to 0.
                    millis = millis < 0 ? 0 : millis;

                    timer.schedule(at, millis);

                    logger.info("Task %s (taskexecreqid %s) scheduled correctly; nextStart: %s - millis: %s",
                            taskid, taskexecreqid, DateTools.toString(nextExecTs, "yyyy-MM-dd HH:mm:ss.S"),
                            millis);
                } else {
                    logger.error("Task %s (taskexecreqid %s) already scheduled", taskid, taskexecreqid);
                }

            } catch (Exception ex) {
                logger.error(ex, "Unable to scheduleExecution for taskid %s (taskexecreqid %s)", taskid, taskexecreqid);

                // Any failure after the WAITING write marks the run ABORTED through both update
                // calls, then surfaces as a SchedulerException.
                tstatus.setStatus("ABORTED");

                // abort execution -> clear nextExecution
                commander.updateTaskStatusNextexec(tstatus);
                commander.updateTaskStatusStatus(tstatus);

                if (ex instanceof SchedulerException) {
                    throw (SchedulerException) ex;
                } else {
                    SchedulerException ec = new SchedulerException();
                    ec.add(ex);

                    throw ec;
                }
            } finally {
                // Logger context is cleared on every path, success or failure, so later log lines
                // don't carry this task's subcomponent or properties.
                logger.resetSubcomponent();
                logger.removeProperty("taskName");
                logger.removeProperty("schedulerid");
            }
        }
    }

    /**
     * Add instantiated task to running tasks map.
     *
     * @param taskid
     *        - task id
     * @param at
     *        - task object
     */
    public boolean addAbstractTask(Integer taskid, AbstractTask at, Date nextStart) {
        boolean res = false;
        // Check and insert are two separate calls. Callers such as scheduleExecutionImpl make them
        // atomic by holding the scheduler monitor.
        if (!abstractTaskMap.containsKey(taskid)) {
            abstractTaskMap.put(taskid, at);

            // A null nextStart stores the instance without execution details, so getTaskStartTime
            // has nothing for that task.
            if (nextStart != null) {
                HashMap<String, Object> details = new HashMap<>();
                details.put(TASK_EXEC_START_TIME, nextStart);
                details.put(TASK_ALERTED_TOO_LONG, Boolean.FALSE);
                taskExecDetails.put(taskid, details);
            }
            res = true;

            if (logger.isDebugEnabled()) {
                logger.debug("Adding task to instantiated task map: " + taskid + " " + at);
            }
        }

        return res;
    }

    private TaskData popEnquedExecution(Integer taskid) throws SchedulerException {
        TaskData res = null;

        LinkedList<Integer> queued = null;

        Integer execReqId = null;

        try {
            // The lock is released in finally, so a failing commander call can't leave the queue
            // locked.
            queuedExecutionLock.lock();

            if (queuedExecution.containsKey(taskid)) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Pop enqueued execution...");
                }

                queued = queuedExecution.get(taskid);
                if (queued != null && queued.size() > 0) {
                    // FIFO: the oldest queued request id is taken, and the task's list is deleted
                    // once it is empty.
                    execReqId = queued.removeFirst();
                    if (queued.size() > 0) {
                        queuedExecution.put(taskid, queued);
                    } else {
                        queuedExecution.remove(taskid);
                    }

                    logger.info("Enqueued execution found. [taskid=" + taskid + "; taskexecrequid=" + execReqId + "]");
                    // The stored task data for the request is returned and its entry removed; res
                    // stays null when the list had no ids.
                    res = queuedExecutionMap.get(execReqId);
                    queuedExecutionMap.remove(execReqId);
                }

                if (queued != null && queued.size() >= 0) {
                    TaskExecReq ter = new TaskExecReq();
                    ter.setExects(new Date());
                    ter.setStatus(DONE);
                    ter.setTaskexecreqid(execReqId);

                    // The popped request is marked DONE through the commander with the current
                    // time as its execution time.
                    commander.updateExecReqStatus(ter);
                }
            }
        } finally {
            queuedExecutionLock.unlock();
        }

        return res;
    }

    private void enqueueExecution(TaskData task) {
        Properties props = task.getProperties();

        // Only tasks carrying a numeric taskexecreqid property get a queue entry; for the rest
        // nothing is added.
        if (MathTools.isNumber(props.getProperty("taskexecreqid"))) {
            Integer taskexecreqid = Integer.parseInt(props.getProperty("taskexecreqid"));
            LinkedList<Integer> reqQueue = null;

            try {
                logger.info("Inserting task for enqueued execution... [taskid=" + task.getTaskid() + "; taskexecreqid="
                        + taskexecreqid + "]");

                queuedExecutionLock.lock();

                if (queuedExecution.containsKey(task.getTaskid())) {
                    reqQueue = queuedExecution.get(task.getTaskid());
                } else {
                    reqQueue = new LinkedList<>();
                }
                reqQueue.addLast(taskexecreqid);
                queuedExecution.put(task.getTaskid(), reqQueue);

                // The stored clone carries the request's merged properties, which
                // popEnquedExecution hands back for the immediate run.
                queuedExecutionMap.put(taskexecreqid, task.clone());
            } finally {
                queuedExecutionLock.unlock();
            }
        }
    }

    @Override
    public synchronized String shutdown() {
        // The audit goes out first, while the commander is still running; the pause then gives it
        // two seconds before the commander is stopped.
        sendStopSchedulerAuditMessage(this);
        
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }

        // Cancelling the timer discards every pending task run, and a cancelled java.util.Timer
        // can't accept new tasks.
        timer.cancel();
        if (commander != null) {
            try {
                commander.stop();
            } catch (Exception e) {
                // ignore
            }
        }

        try {
            logger.info("Shutting down scheduler...");

            // The process stop itself is delegated to an external command built from this
            // template; a failure to launch it is only logged.
            String command = SchedulerProcessHandler.buildSchedulerProcessHandlerCommandLine("${BASE_DIR}/cpit stop scheduler");

            logger.info("Executing command: " + command);

            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            logger.error(e, "Error stopping scheduler");
        }

        return DONE;
    }

    @Override
    public synchronized String restart() {
        try {
            logger.report("Initializing scheduler restart procedure...");

            try {
                // The 30-second wait holds the instance monitor, so every synchronized scheduler
                // call blocks until the restart command is launched.
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                // ignore
            }

            String command = SchedulerProcessHandler.buildSchedulerProcessHandlerCommandLine("${BASE_DIR}/cpit restart scheduler");

            logger.info("Executing restart command: " + command);

            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            logger.error(e, "Error restarting scheduler");
        }

        return DONE;
    }

    public synchronized String cleanAndRestart() {
        try {
            logger.report("Initializing scheduler clean and restart procedure...");

            try {
                // Same 30-second wait under the instance monitor as restart, followed by the clean
                // command.
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                // ignore
            }

            String command = SchedulerProcessHandler.buildSchedulerProcessHandlerCommandLine("${BASE_DIR}/cpit clean scheduler");

            logger.info("Executing clean command: " + command);

            Runtime.getRuntime().exec(command);

        } catch (IOException e) {
            logger.error(e, "Error clean and restarting scheduler");
        }

        return DONE;
    }

    @Override
    public synchronized String stop(SchedulerCommand command) throws SchedulerException {
        Integer taskid = command.getTaskid();
        // Added before anything else, so a run that is still executing ends through
        // notifyExecutionEnd into scheduleExecution, which then disables the task instead of
        // rescheduling it.
        stoppedTask.add(taskid);

        TaskStatus ts = null;

        String prevStatus = null;
        int step = 0;

        if (abstractTaskMap.containsKey(taskid)) {
            step = 1;
            AbstractTask at = abstractTaskMap.get(taskid);
            // Removes a pending timer run only; code that is already executing continues.
            at.cancel();

            ts = commander.getTaskStatus(taskid);

            if (ts != null) {
                prevStatus = ts.getStatus();
            }

            // A RUNNING task is left in the map to finish, and its end disables it through the
            // stoppedTask check. Any other status is ended, removed and disabled now.
            if (!"RUNNING".equals(ts.getStatus())) {
                // nothing running
                ts.setStatus("ENDED");

                if (command.isDoNotUpdateStatus()) {
                    logger.info("Task " + taskid + " has been ended without updating status.");
                } else {
                    commander.updateTaskStatusStatus(ts);
                }

                removeAbstractTask(taskid);

                // disable task
                commander.disableTask(command.getTask());
            }
        } else {
            step = 2;
            // disable task
            commander.disableTask(command.getTask());

            ts = commander.getTaskStatus(taskid);

            try {
                if (ts == null) {
                    ts = new TaskStatus();
                    ts.setTaskid(taskid.intValue());
                }

                prevStatus = ts.getStatus();

                ts.setStatus("ENDED");
                ts.setTs(new Date());

                if (command.isDoNotUpdateStatus()) {
                    logger.info("Task " + taskid + " has been ended without updating status.");
                } else {
                    commander.updateTaskStatusStatus(ts);
                }

            } catch (Exception e) {
                logger.error(e, "Failed to update task status on stop() command for task " + taskid);
            }
        }

        // step 1 means an instance existed and step 2 means none did.
        logger.info("Task " + taskid + " stopped successfully [status was: "
                + prevStatus + " - step " + step + "]");

        return DONE;
    }

    @Override
    public synchronized String suspend(SchedulerCommand command) throws SchedulerException {
        // Suspension isn't supported; callers get NOT_IMPLEMENTED and no state changes.
        return NOT_IMPLEMENTED;
    }

    @Override
    public synchronized String resume(SchedulerCommand command) throws SchedulerException {
        String res = DONE;
        boolean resumed = true;

        Integer taskid = command.getTaskid();

        if (abstractTaskMap.containsKey(taskid)) {
            AbstractTask at = abstractTaskMap.get(taskid);

            // The command must carry an exec request, since its id is used to load the resume
            // properties.
            Properties p = commander.getTaskExecProps(command.getTaskExecReq().getTaskexecreqid());
            Object key = p.getProperty("resume.key");
            String exitcode = p.getProperty("finally.child.task.exitcode");

            TaskStatus.ExecutionProgres executionProgres = TaskStatus.ExecutionProgres.UNKNOWN;
            if (p.containsKey("finally.child.task.executionprogres")) {
                // The progress property is parsed as an enum name, so a value that isn't a
                // constant name throws IllegalArgumentException.
                executionProgres =
                        TaskStatus.ExecutionProgres
                                .valueOf(p.getProperty("finally.child.task.executionprogres",
                                        TaskStatus.ExecutionProgres.SUCCESSFULLY_COMPLETED.toString()));
            }
            logger.info("Received RESUME request for taskid=" + taskid + " key=" + key + " childstatus=" + exitcode
                    + " executionProgress=" + executionProgres);

            // The running task decides whether the resume applies. A false answer, or a missing
            // task, makes the caller get RETRY.
            resumed = at.resume(key, exitcode, executionProgres);
        } else {
            logger.warn("Received a RESUME request for a not present task - id #" + taskid);
            resumed = false;
        }

        if (!resumed) {
            res = RETRY;
        }

        return res;
    }

    @Override
    public String kill(SchedulerCommand command) {
        Integer taskid = command.getTaskid();
        // Not synchronized itself, but the overload it calls is.
        return kill(taskid, command.isDoNotUpdateStatus());
    }

    public synchronized String kill(Integer taskid) {
        return kill(taskid, false);
    }

    public synchronized String kill(Integer taskid, boolean doNotUpdateTaskStatus) {
        TaskStatus taskStatus = commander.getTaskStatus(taskid);
        if (taskStatus == null) {
            taskStatus = new TaskStatus();
        }

        String res;

        // Only an instance whose stored status is RUNNING is killed; a pending or missing one
        // gives NOTHING_TO_KILL.
        if (abstractTaskMap.containsKey(taskid)) {
            if ("RUNNING".equals(taskStatus.getStatus())) {
                // The killed id blocks new runs in scheduleExecution until removeKilledTask clears
                // it, so nothing restarts while the old thread winds down.
                killedTask.add(taskid);

                AbstractTask at = abstractTaskMap.get(taskid);

                // The entry goes first, so the scheduler no longer reports the task as running
                // while cancel and kill act on the instance.
                removeAbstractTask(taskid);

                at.cancel();
                at.kill();

                res = DONE;
            } else {
                logger.info("Task " + taskid + " is not RUNNING. Nothing to kill.");

                res = NOTHING_TO_KILL;
            }
        } else {
            res = NOTHING_TO_KILL;
        }

        // update task status
        if (doNotUpdateTaskStatus) {
            logger.info("Task " + taskid + " has been killed without updating status.");
        } else {
            try {

                // The status is reloaded and set to KILLED with exit code KILLED even when nothing
                // was killed, unless the caller asked for no update.
                taskStatus = commander.getTaskStatus(taskid);

                taskStatus.setTaskid(taskid.intValue());
                taskStatus.setTs(new Date());
                taskStatus.setStatus("KILLED");
                taskStatus.setExitcode("KILLED");
                commander.updateTaskStatus(taskStatus);
            } catch (SchedulerException e) {
                logger.error("Error killing process " + taskid);
            }
        }

        return res;
    }

    @Override
    public String sendConf(SchedulerCommand cmd) throws SchedulerException {
        String message = DONE;
        TaskData td = cmd.getTask();

        // A command with task data updates taskMap and possibly the running task. Without task
        // data no change is made and the returned text describes the bad request instead of DONE.
        if (td != null) {
            reloadTaskConf(cmd);
        } else {
            StringBuilder msg = new StringBuilder();

            msg.append("Bad configuration for SENDCONF action. Task:");
            msg.append(cmd.getTaskid());
            if (cmd.getTaskExecReq() != null) {
                msg.append(" - TaskExecReqId: ");
                msg.append(cmd.getTaskExecReq().getTaskexecreqid());
                msg.append(" - TaskPsetId: ").append(cmd.getTaskExecReq().getTaskpsetid());
            }

            message = msg.toString();

        }

        return message;
    }

    public static long calcNextStart(long now, long beginMillis, long period) {
        long retVal;
        // A start time still in the future is returned as is, whatever the period.
        if (beginMillis >= now) {
            retVal = beginMillis;
        } else if (period <= 0) {
            retVal = now;
        } else if (period == 2592000000L) { // MONTHLY
            // period months
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            c1.setTimeInMillis(beginMillis);
            c2.setTimeInMillis(now);

            // Example: start on the 15th at 08:00 and now on the 20th gives the 15th of this month
            // at 08:00, which is before now, so one month is added.
            c2.set(Calendar.DAY_OF_MONTH, c1.get(Calendar.DAY_OF_MONTH));
            c2.set(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY));
            c2.set(Calendar.MINUTE, c1.get(Calendar.MINUTE));
            c2.set(Calendar.SECOND, c1.get(Calendar.SECOND));
            c2.set(Calendar.MILLISECOND, c1.get(Calendar.MILLISECOND));
            if (c2.getTime().getTime() < now) {
                c2.add(Calendar.MONTH, 1);
            }

            retVal = c2.getTimeInMillis();
        } else {

            // Snaps to the grid of start plus whole periods. Example: now 10,500, start 1,000,
            // period 3,000: 9,500 % 3,000 = 500, so 10,000; below now, the loop adds 3,000 and
            // gives 13,000.
            long nextStart = (now - (now - beginMillis) % period);

            while (nextStart < now) {
                nextStart += period;
            }

            // fix DST in nextStart
            if (period >= 86400000L) {
                int dstBeginMillis = getDstOffset(beginMillis);
                int dstNow = getDstOffset(now);
                int dstNextStart = getDstOffset(nextStart);

                int delta = (dstNextStart - dstBeginMillis);

                long tmp = nextStart;

                if (delta != 0) {
                    // Example: start in winter (offset 0) and candidate in summer (offset
                    // 3,600,000): one hour is subtracted so the local hour matches the start's.
                    tmp -= delta;
                }

                if (tmp < now) {
                    tmp += period;
                }

                int dstTmp = getDstOffset(tmp);

                // When the shifted time has a smaller DST offset than now, the shift is undone. If
                // that leaves less than one hour (3,600,000 ms) before now, one more period is
                // added.
                if (dstTmp < dstNow) {
                    tmp += delta;

                    if ((tmp - now) < 3600000) {
                        tmp += period;
                    }
                }

                nextStart = tmp;
            }
            retVal = nextStart;
        }
        return retVal;
    }

    protected static int getDstOffset(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);

        // DST offset in milliseconds for the default time zone at that instant, 0 outside daylight
        // saving time.
        return c.get(Calendar.DST_OFFSET);
    }

    @Override
    public String schedule(SchedulerCommand cmd, boolean immediateExecution) throws SchedulerException {
        TaskData task = cmd.getTask();
        TaskExecReq ter = cmd.getTaskExecReq();

        // The command must carry an exec request, because it is dereferenced here and below.
        Properties execrprop = ter.getProps();
        Properties tprops = cmd.getTask().getProperties();
        if (tprops == null) {
            tprops = new Properties();
        }

        // A SCHEDULE request enables the task before scheduling, so a later end of run reschedules
        // it periodically.
        if (ter.getReqtype() != null && "SCHEDULE".equals(ter.getReqtype())) {
            task.setEnabled(1);
        }

        if (ter.getTaskexecreqid() != null) {
            // Stored as a string so enqueueExecution and scheduleExecutionImpl can read it back
            // from the properties.
            tprops.put("taskexecreqid", Integer.toString(ter.getTaskexecreqid()));
        }

        // enumerate keys of the properties of execrequest
        if (execrprop != null) {
            // Request properties override task properties with the same key.
            Enumeration<Object> en = execrprop.keys();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();

                tprops.setProperty(key, execrprop.getProperty(key));
            }
        }
        // The task carries the merged properties too, so a queued copy made by enqueueExecution
        // keeps them.
        task.setProperties(tprops);

        return schedule(task, ter, tprops, immediateExecution);
    }

    private synchronized String schedule(TaskData task, TaskExecReq ter, Properties props, boolean immediateExecution)
            throws SchedulerException {
        if (!immediateExecution) {
            // Only periodic requests enable the task in the commander; an immediate run leaves the
            // enabled flag as it is.
            commander.enableTask(task);
        }

        // Clears a previous stop, so the scheduleExecution below can run the task again.
        stoppedTask.remove(task.getTaskid());

        return scheduleExecution(task, ter, props, null, immediateExecution);
    }

    @Override
    public synchronized String startService(SchedulerCommand cmd) throws SchedulerException {
        String status = DONE;

        // The service executor is created on first use with this scheduler's commander and id.
        if (svcExecutor == null) {
            svcExecutor = ServiceExecutor.getInstance(commander, schedulerid);
        }

        TaskData task = cmd.getTask();
        int serviceid = -1;

        serviceid = task.getTaskid();

        // A service already RUNNING isn't started twice; ALREADY_RUNNING is returned.
        if (!svcExecutor.isServiceInStatus(serviceid, "RUNNING")) {
            try {
                Properties tprops = task.getProperties();
                if (tprops == null) {
                    tprops = new Properties();
                }
                task.setProperties(tprops);
                String serviceModule = tprops.getProperty("service.module");

                // service.module holds the service class name; without it an error text is
                // returned and nothing is scheduled.
                if (!StringTools.isEmpty(serviceModule)) {
                    logger.info("Instantiating service [" + serviceModule + "]");

                    if (logger.isDebugEnabled()) {
                        logger.debug("schedulerid:" + schedulerid + ", componentid:" + componentid
                                + ", componenttypeid:" + componenttypeid);
                    }
                    AbstractService as = (AbstractService) Class.forName(serviceModule).newInstance();

                    as.setRecoveryMode(recoveryMode);

                    as.setServiceid(task.getTaskid());
                    as.setSchedulerid(schedulerid);
                    as.setComponentid(componentid);
                    as.setComponenttypeId(componenttypeid);
                    as.setScheduler(this);
                    as.setServiceExecutor(svcExecutor);

                    if (task.getSrcid() != null) {
                        as.setSrcid(task.getSrcid());
                    }

                    try {
                        if (task.getProperties() != null
                                && !StringTools.isEmpty((String) (task.getProperties().get("taskpsetid")))) {
                            Integer tpId = Integer.parseInt((String) task.getProperties().get("taskpsetid"));
                            as.setTaskpsetid(tpId);
                        }
                    } catch (Exception e) {
                        logger.warn("Cannot set task paset id for service " + task.getTaskid());
                    }

                    // init runs before the delay is computed, so the service period it configures
                    // is the one used below.
                    as.init(tprops);

                    long now = System.currentTimeMillis();
                    // Aligns the first run to the next multiple of the service period since the
                    // epoch. Example: period 60,000 ms, now 125,000: 120,000 + 60,000 - 125,000 =
                    // 55,000 ms.
                    long delay = (((now / as.getServiceperiod()) * as.getServiceperiod()) + as.getServiceperiod())
                            - now;

                    // At least one second of delay, even when the aligned time falls right now.
                    if (delay < 1000) {
                        delay = 1000;
                    }
                    // force delay saver using next ending hour as basetime

                    Date nowobj = new Date();
                    // The saver delay counts from now to one hour ahead truncated by
                    // DateTools.truncAt at the hour field, and is also at least one second.
                    nowobj.setTime(now + 3600000L);
                    Date nss = DateTools.truncAt(nowobj, Calendar.HOUR_OF_DAY);

                    long delaySaver = nss.getTime() - now;
                    if (delaySaver < 1000) {
                        delaySaver = 1000; // 1sec. minimum
                    }

                    logger.info("Starting [now is: " + now + "] service " + as.getServiceid()
                            + " | period " + as.getServiceperiod() + "[ms] (saver: " + as.getSaverperiod()
                            + "[ms]) - delay: " + delay + " delaySaver: " + delaySaver + " -- base saver time: " + nss);

                    svcExecutor.schedule(as, delay, delaySaver);

                    return status;
                } else {
                    logger.error("No service module configured for service id " + task.getTaskid()
                            + ". Check service configuration.");

                    return "No service module configured.";
                }
            } catch (Exception ex) {
                logger.error(ex, "Unable to schedule service for service id " + serviceid);

                // On any failure the service is marked ABORTED in the executor and the exception
                // is wrapped for the caller.
                if (serviceid != -1) {
                    svcExecutor.setServiceStatus(serviceid, "ABORTED");
                }

                SchedulerException ec = new SchedulerException();
                ec.add(ex);

                throw ec;
            }
        } else {
            status = ALREADY_RUNNING;
        }

        return status;
    }

    @Override
    public synchronized String stopService(SchedulerCommand command) throws SchedulerException {
        String status = DONE;

        if (svcExecutor != null) {
            // false from the executor means the service wasn't scheduled, reported as
            // ALREADY_STOPPED; with no executor at all DONE is returned.
            boolean exec = svcExecutor.unschedule(command.getTaskid());

            if (!exec) {
                logger.info("Received request for a non running service [serviceid=" + command.getTaskid() + "]");
                status = ALREADY_STOPPED;
            }
        } else {
            logger.info("No service active. Nothing to stop.");
        }

        return status;
    }

    @Override
    public synchronized String killService(SchedulerCommand command) throws SchedulerException {
        String status = DONE;

        if (svcExecutor != null) {
            // false from the executor becomes NOTHING_TO_KILL; with no executor yet DONE is
            // returned.
            boolean exec = svcExecutor.kill(command.getTaskid());

            if (!exec) {
                logger.info("Received request for a non running service [serviceid=" + command.getTaskid() + "]");
                status = NOTHING_TO_KILL;
            }
        } else {
            logger.info("No service active. Nothink to kill.");
        }

        return status;
    }

    @Override
    public ServiceStatus getServiceStatus(Integer serviceid) {
        if (svcExecutor == null) {
            // Null until the first startService call has created the executor.
            return null;
        }

        return svcExecutor.getServiceStatusObject(serviceid);
    }

    @Override
    public Vector<String> getServiceLog(Integer serviceid, Integer logLines, HashMap<String, String> additionalProps) {
        if (svcExecutor == null) {
            // The result is non-null: an empty vector replaces both a missing executor and a null
            // log.
            return new Vector<>();
        }

        Vector<String> log = svcExecutor.getServiceLog(serviceid, logLines, additionalProps);

        if (log == null) {
            log = new Vector<>();
        }

        return log;
    }

    @Override
    public SchedulerLogMessage getSchedulerLog(int logLines, boolean addRestartLogs) {
        SchedulerLogMessage logm = new SchedulerLogMessage();
        // 43,200,000 ms, that is 12 hours.
        logm.setTTL(43200000L);
        logm.setSchedulerId(schedulerid);

        // Build normal file path
        String pathToF = SCHEDULER_LOG_BASE_DIR + CPIT_LOG_FILE;
        File fToGet = new File(pathToF);

        if (fToGet.exists()) {
            try {
                // Only the last logLines lines are read. A missing file leaves the field unset,
                // and a read error is logged.
                logm.setLog(FileBackwardReader.tail(fToGet, logLines));
            } catch (Exception e) {
                logger.error(e, "Error getting " + pathToF + " log file.");
            }
        }

        // Restart logs add the restart log and the backed-up error file.
        if (addRestartLogs) {
            pathToF = SCHEDULER_LOG_BASE_DIR + SCHEDULER_RESTART_FILE;
            fToGet = new File(pathToF);
            if (fToGet.exists()) {
                try {
                    logm.setRestartLog(FileBackwardReader.tail(fToGet, logLines));
                } catch (Exception e) {
                    logger.error(e, "Error getting " + pathToF + " log file.");
                }
            }

            pathToF = SCHEDULER_LOG_BASE_DIR + SCHEDULER_ERR_FILE + BAK_SUFFIX;
            fToGet = new File(pathToF);
            if (fToGet.exists()) {
                try {
                    logm.setRestartErr(FileBackwardReader.tail(fToGet, logLines));
                } catch (Exception e) {
                    logger.error(e, "Error getting " + pathToF + " log file.");
                }
            }
        }

        return logm;
    }

    @Override
    public Integer getSchedulerid() {
        return schedulerid;
    }

    public ArrayList<Integer> getScheduleridList() {
        ArrayList<Integer> list = new ArrayList<> ();
        // Always a single element, this scheduler's id.
        list.add(schedulerid);
        return list;
    }

    public Integer getComponentId() {
        return componentid;
    }

    public Timer getTimer() {
        return timer;
    }

    public Map<Integer, TaskData> getTaskMap() {
        // Returns the live map; every access inside this class locks on it.
        return taskMap;
    }

    public Set<Integer> getStoppedTask() {
        // Live set, not a copy.
        return stoppedTask;
    }

    public void putStoppedTask(Integer stoppedTask) {
        this.stoppedTask.add(stoppedTask);
    }

    @Override
    public SchedulerCommanderInterface getCommander() {
        return commander;
    }

    protected Logger getLogger() {
        return logger;
    }

    public boolean isWSScheduler() {
        return isWSScheduler;
    }

    public Integer getComponentid() {
        return componentid;
    }

    public Integer getComponenttypeid() {
        return componenttypeid;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void sendNotificationMail(String subject, String content, Map<String, String> filestoadd) {
        Settings st = Settings.getInstance();
        String email = st.getProperty("email.administrator.address");
        String from = st.getProperty("email.sender");

        // Nothing is sent unless an administrator address is configured; the sender is optional.
        if (!StringTools.isEmpty(email)) {
            Logger lg = Logger.getLogger(Scheduler.class);
            MailService sender = MailServiceFactory.getMailService();
            sender.setLogger(lg);
            sender.addTo(email);
            if (!StringTools.isEmpty(from)) {
                sender.setFrom(from);
            }
            sender.setContent(content, "text/html");
            sender.setSubject(subject);

            if (filestoadd != null && filestoadd.size() > 0) {
                // Each map key and its value are passed to addFile as its two arguments.
                for (String key : filestoadd.keySet()) {
                    sender.addFile(key, filestoadd.get(key));
                }
            }

            sender.sendMessage();
        }

    }

    private void registerShutdownHook(ShutdownHook hook) {
        // Runs at JVM exit; a null hook is allowed, since the thread checks it before use.
        ShutdownActions sa = new ShutdownActions(this, hook);
        Runtime.getRuntime().addShutdownHook(sa);
    }

    
    private void sendStopSchedulerAuditMessage(SchedulerInterface s) {
        if (s != null) {
            // Audit through the scheduler's own commander.
            s.getCommander().audit(SchedulerAudit.SCHEDULER_STOPPED_ID, "Scheduler has been stopped");
        }
    }

    private class ShutdownActions extends Thread {

        SchedulerInterface s = null;
        ShutdownHook hook = null;

        public ShutdownActions(SchedulerInterface si, ShutdownHook hook) {
            this.s = si;
            this.hook = hook;
        }

        @Override
        public void run() {
            try {
                // Audit and hook are guarded separately, so a failing audit still lets the hook
                // run.
                sendStopSchedulerAuditMessage(s);
            } catch(Exception e){
                e.printStackTrace();
            }
            if (hook != null) {
                try {
                    hook.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private static void validateTempDir() {
        String szTmpDir = System.getProperty(JAVA_TMP_DIR_PROP);
        if (StringTools.notEmpty(szTmpDir)) {
            File tmpDir = new File(szTmpDir);

            if (!tmpDir.exists()) {
                System.out.println("Scheduler temp dir: " + szTmpDir + " does not exist. It will be created.");
                try {
                    // mkdir creates only the last directory of the path, so the parent must
                    // already exist.
                    tmpDir.mkdir();
                    System.out.println("Scheduler temp dir: " + szTmpDir + " created successfully.");
                } catch (Exception e) {
                    System.err.println("Fail to create temp dir: " + szTmpDir);
                    e.printStackTrace();
                }
            }
        }
    }

    public static void main(String[] args) {
        boolean isrestarted = false;
        Scheduler s = null;

        try {
            try {
                // Adds the external library directory to the class path before any task or service
                // class is loaded by name.
                ClassPathLoader.addFile("../libext/");
            } catch (Exception e) {
                System.err.println("Error loading external libs. ");
                e.printStackTrace();
            }

            String scheduleridtmp = SchedulerType.getSchedulerId();
            String type = SchedulerType.getSchedulerType();
            ArrayList<Integer> schedlist =  new ArrayList<> ();
            // A non-numeric id throws NumberFormatException, which reaches the outer catch and
            // kills the process.
            schedlist.add(new Integer(scheduleridtmp));

            // anyway set to handle java's exit calls
            SchedulerExit.enableExit();

            Integer schedulerid = new Integer(scheduleridtmp);

            // Database-type schedulers and ids 0 and -1 run checks before startup. Other ids skip
            // them.
            if ("database".equalsIgnoreCase(type)
                    || schedulerid.intValue() == 0
                    || schedulerid.intValue() == -1) {

                // Id -1, like other non-zero ids, verifies its associated tasks.
                if (schedulerid.intValue() != 0) {
                    // only for the secondary schedulers
                    try {
                        SchedulerAssociatedTask taskAssoc = new SchedulerAssociatedTask(false);

                        taskAssoc.verifyTasksAssociatedToScheduler(MathTools.toBD(schedulerid));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        SchedulerAssociatedTask taskAssoc = new SchedulerAssociatedTask(false);
                        // Scheduler 0 checks event aggregator scheduling and, on PostgreSQL, the
                        // extra casts. Failures here are printed and startup continues.
                        taskAssoc.checkEventAggregatorScheduling(MathTools.toBD(PRIMARY_SCHEDULER_COMPONENT_TYPE));

                        QueryManager qm = new QueryManager();
                        if (AbstractDatabaseHelper.DatabaseType.POSTGRES == qm.getDatabaseHelper().getDatabaseType()) {
                            PostgresDatabaseValidator.validatePostgresAdditionalCast(qm);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The temp dir must exist before any task runs.
            validateTempDir();
            
            // standard
            s = new Scheduler(type, schedlist, null);
            
            // The static instance is set before startup, so code started during recovery can reach
            // it through getInstance.
            instance = s;
            s.startup(schedulerid, false);
            // Set only after startup, so tasks and services started during startup see it as
            // false.
            s.isWSScheduler = SchedulerType.isWSScheduler();

            // The restart check comes after startup, so the alert is raised with a fully
            // initialized scheduler.
            isrestarted = isRestarted(args);

            if (isrestarted) {
                // generate restart alert
                generateAlert(s);
            }

            SchedulerSelfCheck selfcheck = null;
            try {
                selfcheck = new SchedulerSelfCheck(s, s.logger);
            } catch (Exception e) {
                s.logger.error(e, "Unable to start auto SchedulerSelfCheck");
            }

            // create and schedule inbox monitor
            TaskExecReqFSInboxMonitor fsMonitor = null;
            try {
                fsMonitor = new TaskExecReqFSInboxMonitor(s, s.logger);
            } catch (Exception e) {
                s.logger.error(e, "Unable to start auto SchedulerSelfCheck");
            }

            // register self check thread as shutdown
            s.registerShutdownHook(selfcheck);
            // Either helper may be null after a failed construction; the shutdown thread skips a
            // null hook.
            s.registerShutdownHook(fsMonitor);

            s.registerBasicEEVariables();

            if (isrestarted) {
                s.getCommander().audit(SchedulerAudit.SCHEDULER_RESTART_ID,
                        "Scheduler has been restarted by external watchdog");
            } else {
                s.getCommander().audit(SchedulerAudit.SCHEDULER_STARTED_ID,
                        "Scheduler has been started");
                s.logger.report("Scheduler has been started");
            }
            
            // start commander
            s.getCommander().start();

        } catch (Throwable e) {
            e.printStackTrace();
            // if any error occurs in Scheduler startup exit!
            // try log exception audit
            try {
                // If construction itself failed, s is null and the NullPointerException from this
                // call is swallowed.
                s.getCommander().audit(SchedulerAudit.SCHEDULER_KILLED_DUE_TO_ERRORS_ID,
                        "Killing scheduler due to unrecoverable error.");
            } catch (Exception e1) {
                // ignore
            }

            // Every Throwable from startup ends here, including Errors.
            SchedulerExit.killScheduler(e);
        }
    }

    private static void generateAlert(Scheduler scheduler) {
        scheduler.logger.warn("Scheduler has been restarted by external watchdog- Generation alert");

        // alert error code
        BigDecimal hostid = HostDetails.getInstance().getHostId();

        // The out-of-memory alert uses an error code derived from the matched text; any other
        // restart gets the generic error code.
        if (restartCausedByOutOfMemory(scheduler.logger)) {
            scheduler.logger.alert(false,
                    ErrorCodeSolver.getErrorCodeFromMessage(ErrorCode.ErrCodeComps.SCHEDULER, JAVA_LANG_OUT_OF_MEMORY_ERROR),
                    ErrorCode.ErrCodeComps.SCHEDULER, hostid,
                    "Scheduler has been automatically restarted because of out of memory error.");
        } else {
            scheduler.logger.alert(false,
                    ErrorCode.SCHEDULER_GENERIC_ERROR, ErrorCode.ErrCodeComps.SCHEDULER, hostid,
                    "Scheduler has been automatically restarted because of an unexpected error.");
        }
    }

    private static boolean restartCausedByOutOfMemory(Logger logger) {
        Path path = Paths.get(SCHEDULER_LOG_BASE_DIR, SCHEDULER_ERR_FILE + BAK_SUFFIX);

        try (Stream<String> lines = Files.lines(path)) {
            // Any line containing the out-of-memory text counts. A missing or unreadable file
            // gives false and only a debug log.
            Optional<String> outOfMemoryError = lines.filter(s -> s.contains(JAVA_LANG_OUT_OF_MEMORY_ERROR)).findAny();
            return outOfMemoryError.isPresent();
        } catch (IOException ioe) {
            logger.debug(ioe, "Could not read scheduler error log file.");
            return false;
        }
    }

    private static boolean isRestarted(String[] args) {
        String restarted = System.getProperty(SCHEDULER_RESTARTED_SYSTEM_PROP);
        // The property counts only if it equals "true", ignoring case.
        boolean isRestartedPropertySet = (!StringTools.isEmpty(restarted)
                && Boolean.toString(true).equalsIgnoreCase(restarted));

        // Alternatively the first argument "restarted", in any case, marks the run as a restart.
        boolean isRestartedState = args != null && args.length > 0 && "restarted".equalsIgnoreCase(args[0]);

        return isRestartedPropertySet || isRestartedState;
    }

    private void registerBasicEEVariables() {
        // register default values for ee...
        try {
            HostDetails.ComponentDetail etlengine =
                    HostDetails.getInstance().getComponentDetail("etl");
            // The temp dir is set only when an etl component with an id is defined for this host;
            // errors are logged and startup continues.
            if (etlengine != null && etlengine.getComponentid() != null) {
                DataSet.setTempDir(Settings.getInstance().getReplacer().replace("${BASE_DIR}") + "/etl/temp");
            }
        } catch (Exception e) {
            logger.error(e, "Error initializing base directory for EE");
        }
    }
    
    public static Scheduler getInstance()
    {
        // Null until main has created the scheduler.
        return instance;
    }
}
