/*
 * Records scheduler task activity in the database through one shared instance: log lines go into
 * TASK_LOG, each run gets a TASK_RUN row, and per-run counts, messages and codes become run
 * properties. After a run, postProcessTaskLogs reads the run's log rows and classifies them by
 * type, parses statistics and the scheduler id, and updates the run row and its properties in one
 * transaction. It can then write audit records, and it raises an alert when errors or failures
 * occurred without any alert-level line. Service runs take the in-memory path of
 * insertServiceTaskRunEntry instead of reading logs back. Writes on the shared query manager,
 * insertNewTaskRun and the component-id cache load are serialized on the static SYNC lock; most
 * other methods open their own QueryManager per call.
 */
package com.lorvitec.scheduler.util;

import com.lorvitec.cpit.database.ITaskLog;
import com.lorvitec.cpit.entity.EntityDBHelper;
import com.lorvitec.cpit.entity.ExceptionContainer;
import com.lorvitec.cpit.entity.base.AuditAction;
import com.lorvitec.cpit.entity.transport.AuditMessageT;
import com.lorvitec.cpit.entity.transport.TaskT;
import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.error.ErrorCodeSolver;
import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.messaging.message.LoggerMessage;
import com.lorvitec.cpit.querymanager.ExtractedData;
import com.lorvitec.cpit.querymanager.QueryException;
import com.lorvitec.cpit.querymanager.QueryManager;
import com.lorvitec.cpit.querymanager.QueryParameters;
import com.lorvitec.cpit.util.PropertiesBuilder;
import com.lorvitec.cpit.util.list.LimitedSizeLinkedList;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.scheduler.SchedulerException;
import com.lorvitec.scheduler.commander.SchedulerCommanderInterface;
import com.lorvitec.scheduler.data.TaskData;
import com.lorvitec.scheduler.data.TaskExecReq;
import com.lorvitec.util.CachesManager;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Implements ITaskLog and is used as one process-wide instance obtained from getInstance. The
 * instance holds a QueryManager for log inserts and a lazily filled scheduler-to-component map,
 * while the host name and IP caches are static.
 */
public class SchedulerUtils implements ITaskLog {

    /**
     * In a run whose status is KILLED, any error or failure message containing this text is kept
     * out of the run properties by addTaskRunProps; the test uses contains, so the text may appear
     * anywhere in the message.
     */
    private static final String ETL_FINISHED_WITH_ERROR_LOG = "ETL finished with an unrecoverable error due" ;

    /**
     * Level written to the TYPE column when a message body starts with this word, replacing the
     * level carried by the LoggerMessage; see getQueryParameters.
     */
    private static final String OUTPUT_LEVEL = "OUTPUT";

    // logger
    private Logger logger = Logger.getLogger(SchedulerUtils.class);
    // singleton instance
    private static SchedulerUtils instance;

    /**
     * Sequence name passed to readSequence to obtain the id of each new TASK_RUN row.
     */
    private static final String TASK_RUN = "TASK_RUN";

    /**
     * Column names read from row 0 of the task select in sendAlertForTask and sendAlertIfNeeded.
     */
    private static final String       TASK_SCHEDULERID_COL = "SCHEDULERID";
    private static final String                TASK_NAME_COL = "NAME";

    private static final String TASK_HOSTID_COL = "HOSTID";
    private static final String  TASK_TASKTYPEID_COL = "TASKTYPEID";

    /**
     * Named queries for run properties. The plain variants key a row by task id and the WITH_TRID
     * variants by an explicit task run id; addTaskRunProps picks the pair by whether it received a
     * run id, and it uses the update queries only when an insert fails.
     */
    private static final String   SCHEDULER_UTILS_INSERT_INTO_TASK_RUN_PROPS = "SchedulerUtils.insertIntoTaskRunProps";
    private static final String   SCHEDULER_UTILS_INSERT_INTO_TASK_RUN_PROPS_WITH_TRID = "SchedulerUtils.insertIntoTaskRunPropsWithTaskRunId";

    private static final String     SCHEDULER_UTILS_UPDATE_INTO_TASK_RUN_PROPS = "SchedulerUtils.updateTaskRunProps";
    private static final String     SCHEDULER_UTILS_UPDATE_INTO_TASK_RUN_PROPS_WITH_TRID = "SchedulerUtils.updateTaskRunPropsWithTaskRunId";

    /**
     * Used as a pair by the task-run inserts: INSERT_STARTLOGID writes the TASK_RUN row from
     * sequence id, task id, start time, start log id, exit code and request id, and
     * UPDATE_TASK_WITH_LASTTASKRUNID then takes the run sequence and task id.
     */
    private static final String              SCHEDULER_UTILS_UPDATE_TASK_WITH_LASTTASKRUNID = "SchedulerUtils.updateTaskWithLasttaskrunid";
    private static final String              SCHEDULER_UTILS_INSERT_STARTLOGID = "SchedulerUtils.insertStartlogid";
    /**
     * Task select that supplies the name, scheduler, type and host used in alert text.
     */
    private static final String SELECT_TASK_QUERY = "DatabaseSchedulerCommander.selectTask";

    /**
     * Audit inserts chosen in audit by AuditAction.isAMessageSeries; both bind timestamp, action
     * id, component id, id string and message in that order. GET_COMPONENTS fills the component-id
     * cache.
     */
    private static final String DATABASE_SCHEDULER_COMMANDER_INSERT_AUDIT = "DatabaseSchedulerCommander.insertAudit";
    private static final String DATABASE_SCHEDULER_COMMANDER_INSERT_AUDIT_SERIES = "DatabaseSchedulerCommander.insertAuditSeries";
    private static final String DATABASE_SCHEDULER_COMMANDER_GET_COMPONENTS = "DatabaseSchedulerCommander.getComponents";
    // Update the last task run execution
    private static final String SCHEDULER_UTILS_UPDATE_TASK_RUN = "SchedulerUtils.updateTaskRun";
    /**
     * Run update used by insertServiceTaskRunEntry. Its parameters end with the task run sequence
     * instead of the task id taken by SCHEDULER_UTILS_UPDATE_TASK_RUN.
     */
    private static final String SCHEDULER_UTILS_UPDATE_TASK_RUN_WITH_TRID = "SchedulerUtils.updateTaskRunWithTaskRunId";

    /**
     * Returns EXITCODE, STATUS and TASKIDPARENT for a task; postProcessTaskLogs reads only row 0.
     */
    private static final String       TASK_STATUS_SELECT = "TaskStatus.select";

    // query names
    public static final String  GET_LAST_LOG_BY_TASKID = "JDBCLogWriter.getLastLog";
    /**
     * Reads the log rows of a run. It is bound with the stop log id and then the task id twice,
     * and its rows are read through the TASK_LOG column names below.
     */
    public static final String GET_LAST_LOG_EX_BY_TASKLOGID = "SchedulerUtils.getLastLogErrorsByTaskLogId";
    /**
     * LOG_QUERY_NAME binds task id, timestamp, level, message and error code. The SQN variant
     * takes the same values preceded by an explicit sequence number; see getQueryParameters.
     */
    public static final String LOG_QUERY_NAME = "JDBCLogWriter.insert";

    public static final String LOG_QUERY_WITH_SQN_NAME = "JDBCLogWriter.insertWithSqn";
    public static final String TASK_QUERY_NAME = "Task.select";
    /**
     * Audit texts placed after a count when a message is built; for example 120 loaded TS rows
     * give "120 DATA  rows loaded".
     */
    public static final String ENTITY_CREATION_MSG = "Created entity ";
    public static final String ENTITY_UPDATE_MSG = "Updated entity ";

    public static final String OBJECT_CREATION_MSG = " metrics created";
    public static final String OBJECT_LOADED_MSG = " time series and configuration data metrics loaded";
    public static final String LOADED_DATA_MSG = " rows loaded";
    public static final String UPDATED_DATA_MSG = " rows updated";
    public static final String DELETED_DATA_MSG = " rows deleted";

    // log queries columns
    private static final String    TASK_LOG_TASKLOGID_COL = "TASKLOGID";
    private static final String                 TASK_LOG_TS_COL = "TS";

    /**
     * MESSAGE holds the log text and TYPE the level string (ERROR, FAIL, WARN, STAT, START, REPORT
     * and others) that postProcessTaskLogs switches on.
     */
    private static final String        TASK_LOG_MESSAGE_COL = "MESSAGE";
    private static final String           TASK_LOG_TYPE_COL = "TYPE";

    // task status query columns
    private static final String            TASK_STATUS_EXITCODE_COL = "EXITCODE";
    private static final String            TASK_STATUS_STATUS_COL = "STATUS";
    private static final String           TASK_STATUS_TASKIDPARENT_COL = "TASKIDPARENT";

    // Optional Error code for message
    public static final String TASK_LOG_ERROR_CODE = "ERRORCODE";

    /**
     * Task column whose numeric value 0 marks a system task for error-code resolution; any other
     * value, or a null cell, keeps the ETL component.
     */
    private static final String TASK_GROUP = "taskgroupid";

    // Various constant
    public static final String                         MAIL_ALERT_TYPE = "mail";
    public static final String                          SNMP_ALERT_TYPE = "snmp";
    /**
     * The class covers code points 0x01-0x09 and 0x0E-0x1F. Tab is therefore replaced, while line
     * feed, vertical tab, form feed and carriage return (0x0A-0x0D) stay in stored messages.
     */
    public static final String NOT_VALID_CHARS = "[\\x01-\\x09\\x0E-\\x1F]"; // ignore STX, DLE and other control chars

    public static final String                         TASK_ID = "taskid";
    public static final String                         TASKEXECREQID = "taskexecreqid";
    /**
     * Upper bound on stored messages, property values and joined code lists. Long log bodies end
     * in CONTINUE so that 4000 characters are kept in total, while service log entries and audit
     * messages are cut to 3999.
     */
    public static final int              MAX_MSG_SIZE = 4000;
    public static final String                         CONTINUE = "...";

    public static final String                         VOID = "-";

    // scheduler id used when the running scheduler is unknown
    private static final int UNKNOWN_SCHEDULER = -9999;

    /**
     * Static caches set by getHostName and getIpAddress only when those are called with cache
     * true; once set, later calls return them whatever the flag.
     */
    private static String schedulerhostname;
    private static String scheduleripaddress;

    /**
     * The method is synchronized on the class and also locks SYNC while creating the instance, so
     * one instance is built per class loader.
     */
    public static synchronized SchedulerUtils getInstance() {
        if(instance == null) {
            synchronized (SYNC) {
                if(instance == null) {
                    instance = new SchedulerUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Shared manager used only by the storeMessage family, always under SYNC. It is null if
     * construction failed, and the next store then tries to create it again.
     */
    private QueryManager qm;
    /**
     * Maps scheduler id to component id and is filled once by getComponentId; volatile so that the
     * published map is seen by threads that skip the lock.
     */
    private volatile HashMap<Integer, Integer> cmpidcache;
    /**
     * Static lock shared by singleton creation, the TASK_LOG inserts, insertNewTaskRun and the
     * component-cache load, so none of these blocks runs at the same time as another.
     */
    private static final Object SYNC = new Object();

    /**
     * Create a new scheduler utils
     *
     */
    private SchedulerUtils()
    {
        // initialize query manager
        try {
            // A failed construction is only logged and leaves qm null; the store methods create
            // the manager on demand.
            this.qm               = new QueryManager();
        } catch(QueryException e) {
            logger.error(e, "Error instantiating QueryManager. Check datasource configuration.");
        }
    }

    /**
     * Clean log line from REE STDOUT prefix
     *
     * @param messageBody
     * @return
     */
    private static String cleanREELogOutput(String messageBody) {
        // Only lines that start with the tag are changed. Every occurrence of "[STDOUT]- " is
        // removed and the result trimmed, so "[STDOUT]- rows=5 " becomes "rows=5". Null or empty
        // input is returned unchanged.
        if(!StringTools.isEmpty(messageBody) && messageBody.startsWith("[STDOUT]")) {
            messageBody = messageBody.replace("[STDOUT]- ", "").trim();
        }
        return messageBody;
    }

    /**
     * Create the parameters list to insert a record into TASK_LOG
     * @param msg the LoggerMessage to extract data from
     * @param logsqnnumber the optional task log sequence
     * @return a list of parameters
     */
    private QueryParameters getQueryParameters(BigDecimal logsqnnumber,
            LoggerMessage msg) throws Exception {
        // query parameters
        QueryParameters params = new QueryParameters();

        // Parameter order must match the insert query: optional sequence, task id, timestamp,
        // level, message body, error code. The sequence is present only for
        // LOG_QUERY_WITH_SQN_NAME.
        if(logsqnnumber != null) {
            // insert sequence
            params.add(logsqnnumber);
        }

        // msg
        String messageBody = cleanREELogOutput(msg.getMessage());
        String level = msg.getLevel();
        if(!StringTools.isEmpty(messageBody)) {
            // Control characters become spaces before the length check, and this does not change
            // the length. A 4500-character body becomes its first 3997 characters plus "...", 4000
            // in all.
            messageBody = messageBody.replaceAll(NOT_VALID_CHARS," ");
            // block max string size
            if(messageBody.length()>MAX_MSG_SIZE) {
                messageBody = messageBody.substring(0, MAX_MSG_SIZE-CONTINUE.length())+CONTINUE;
            }
            //Override type column if message has value OUTPUT
            if(messageBody.startsWith(OUTPUT_LEVEL))
                level = OUTPUT_LEVEL;
        }

        // taskid
        if (msg.getTaskid() != null) {
            params.add(msg.getTaskid());
        } else {
            logger.debug("[SchedulerUtilsLogWriter] Message has an empty taskid!");

            // A message without a task id is rejected with a bare Exception before anything is
            // written, so callers of storeMessage see a failed store.
            throw new Exception();
        }
        // timestamp
        if (msg.getTs() != null) {
            params.add(msg.getTs());
        } else {
            // A missing timestamp is filled with the time the parameters are built.
            params.add(new Date());
        }
        // level
        if (level != null) {
            params.add(level);
        } else {
            params.add(null);
        }
        // The cleaned body may still be null or empty; it is bound unchanged.
        params.add(messageBody);
        if(msg.getErrorcode() != null) {
            params.add(msg.getErrorcode());
        } else {
            params.add(null);
        }

        return params;
    }

    /**
     * Store a message to the TASK_LOG table in the database
     *
     * @param msg the LoggerMessage to store
     */
    public void storeMessage(LoggerMessage msg) throws Exception
    {
        // query parameters
        QueryParameters params = getQueryParameters(null, msg);

        // execute the query
        synchronized (SchedulerUtils.SYNC) {

            // Recreates the shared manager if the constructor failed. This is done inside the SYNC
            // block so two threads cannot replace it at once.
            if(this.qm == null) {
                this.qm = new QueryManager();
            }
            this.qm.execute(LOG_QUERY_NAME,params);
        }

        logger.debug("[SchedulerUtils] stored log message to TASK_LOG");
    }

    /**
     * Store a message to the TASK_LOG table in the database
     *
     * @param logsqnnumber the optional task log sequence
     * @param msg the LoggerMessage to store
     */
    public void storeMessageWithSequence(BigDecimal logsqnnumber, LoggerMessage msg) throws Exception
    {
        // query parameters
        QueryParameters params = getQueryParameters(logsqnnumber, msg);

        // execute the query
        synchronized (SchedulerUtils.SYNC) {

            if(this.qm == null) {
                this.qm = new QueryManager();
            }
            this.qm.execute(LOG_QUERY_WITH_SQN_NAME,params);
        }
        logger.debug("[SchedulerUtils] stored log message to TASK_LOG");
    }

    /**
     * Store log record defined with the parameters of should be inserted
     * into TASK_LOG
     *
     * @param qp
     */
    public void storeMessage(QueryParameters qp) throws Exception
    {
        // Takes prebuilt parameters, which must already be in LOG_QUERY_NAME order (task id,
        // timestamp, level, message, error code). No cleaning or truncation is applied here.
        synchronized (SchedulerUtils.SYNC) {
            if(this.qm == null) {
                this.qm = new QueryManager();
            }
            this.qm.execute(LOG_QUERY_NAME,qp);
        }
        logger.debug("[SchedulerUtils] stored log message to TASK_LOG");
    }

    /**
     *  Store log record defined with the parameters of should be inserted
     * into TASK_LOG and with SQN number defined inside query parameters
     *
     * @param qp
     */
    public void storeMessageWithSequence(QueryParameters qp) throws Exception
    {
        // Same as above but for the sequence-prefixed insert. The caller supplies the sequence,
        // for example from getTaskLogNewSequence, and no debug line is logged.
        synchronized(SchedulerUtils.SYNC) {
            if(this.qm == null) {
                this.qm = new QueryManager();
            }
            this.qm.execute(LOG_QUERY_WITH_SQN_NAME,qp);
        }
    }

    /**
     * Get the new sequence for the log
     *
     * @return the new sequence to be used with queries
     */
    public BigDecimal getTaskLogNewSequence() throws Exception {
        // use a dedicated query-manager
        QueryManager qmm = new QueryManager();
        // Reads the next TASK_LOG sequence value on a fresh manager, outside SYNC, so a caller can
        // learn the log id before passing it to storeMessageWithSequence.
        return new BigDecimal(qmm.readSequence("TASK_LOG"));
    }

    /**
     * Write into the database a new TaskRun record.
     *
     * @param taskid
     * @param starttime
     * @param tasklogsqn
     * @param exitCode
     */
    public void insertNewTaskRun(Object taskid, Date starttime, BigDecimal tasklogsqn, String exitCode, Object taskexecreqid) throws Exception
    { insertNewTaskRun(taskid, starttime, tasklogsqn, exitCode, true, taskexecreqid); }

    /**
     * In these convenience overloads, an omitted updatetaskstatus means true and an omitted
     * taskexecreqid means null.
     */
    public void insertNewTaskRun(Object taskid, Date starttime, BigDecimal tasklogsqn, String exitCode, boolean  updatetaskstatus) throws Exception
    { insertNewTaskRun(taskid, starttime, tasklogsqn, exitCode, updatetaskstatus, null); }

    public void insertNewTaskRun(Object taskid, Date starttime, BigDecimal tasklogsqn, String exitCode) throws Exception
    { insertNewTaskRun(taskid, starttime, tasklogsqn, exitCode, true, null); }

    /**
     * Write into the database a new TaskRun record.
     *
     * @param taskid
     * @param starttime
     * @param tasklogsqn
     * @param exitCode
     * @param updatetaskstatus
     * @param taskexecreqid
     */
    public void insertNewTaskRun(Object taskid, Date starttime, BigDecimal tasklogsqn, String exitCode, boolean  updatetaskstatus, Object taskexecreqid) throws Exception {
        // Serialized on SYNC so that sequence reads and run rows from concurrent callers do not
        // interleave; a fresh manager carries its own transaction.
        synchronized (SchedulerUtils.SYNC) {
            QueryManager qmm = new QueryManager();
            qmm.startTransaction();
            try {
                // The run id comes from the TASK_RUN sequence, so the same value can be inserted
                // as the run and then stored on the task as its last run.
                long taskrunseq = qmm.readSequence(TASK_RUN);
                QueryParameters qp = new QueryParameters();
                qp.add(taskrunseq);
                qp.add(taskid);
                qp.add(starttime);
                qp.add(tasklogsqn);
                qp.add(exitCode);
                qp.add(taskexecreqid);

                if(logger.isDebugEnabled())
                    logger.debug("[SchedulerUtil] Insert TaskRun for task %s (taskrun:%s,exitcode:%s)", new Object[]{taskid, taskrunseq, exitCode});
                qmm.execute(SchedulerUtils.SCHEDULER_UTILS_INSERT_STARTLOGID,qp);
                // When updatetaskstatus is false, the task keeps pointing at its previous run.
                if(updatetaskstatus) {
                    qp.clear();
                    qp.add(taskrunseq);
                    qp.add(taskid);
                    if(logger.isDebugEnabled())
                        logger.debug("[SchedulerUtil] Update TaskRun for task %s (taskrun:%s,exitcode:%s)", new Object[]{taskid, taskrunseq, exitCode});
                    qmm.execute(SchedulerUtils.SCHEDULER_UTILS_UPDATE_TASK_WITH_LASTTASKRUNID,qp);
                }
            } finally {
                // The commit is in finally, so if the task update throws, the insert already
                // executed is still committed and the exception then propagates.
                qmm.commit();
            }
        }
    }

    /**
     * Get the last execution log record using a dedicated query-manager.
     * @param taskid
     * @return last execution log record
     * @throws Exception
     */
    private ExtractedData getLastExecLog(long taskid) throws Exception {
        // prepare statement
        QueryParameters qp = new QueryParameters();
        QueryManager qm = new QueryManager();
        qp.add(taskid);
        // query
        qm.execute(GET_LAST_LOG_BY_TASKID, qp);
        // extract result
        ExtractedData ed = qm.getExtractedData();

        return ed;
    }

    /**
     * Get the task record.
     * @param qm query manager
     * @param taskid
     * @return task record
     * @throws Exception
     */
    private ExtractedData getTaskTypeByTaskid(QueryManager qm, long taskid) throws Exception {
        // prepare statement
        QueryParameters qp = new QueryParameters();
        // Uses the caller's manager, so inside postProcessTaskLogs this read joins the open
        // transaction.
        qp.add(taskid);
        // query
        qm.execute(TASK_QUERY_NAME, qp);
        // extract result
        ExtractedData ed = qm.getExtractedData();

        return ed;
    }

    /**
     * Get the task record using a dedicated query-manager.
     * @param taskid
     * @return task record
     * @throws Exception
     */
    private ExtractedData getTaskTypeByTaskid(long taskid) throws Exception {
        // Used by sendAlertIfNeeded, which has no transaction of its own.
        return getTaskTypeByTaskid(new QueryManager(), taskid);
    }

    /**
     * Extract a long value from a log line.
     *
     * @param msg
     * @return
     */
    private static Long extractStat(String msg){
        // Takes the text between the first and any second '='. "#LOADEDTS=1500" gives 1500 and
        // "#LOADEDTS=15=2" gives 15, while no '=' or a non-numeric part such as "#LOADEDTS= 1500"
        // with its space gives null. The argument must not be null.
        try {
            String []spl = msg.split("=");
            if(spl == null || spl.length<=1) {
                return null;
            }
            return Long.parseLong(spl[1]);
        } catch(NumberFormatException e) {
            return null;
        }
    }

    /**
     * Internal wrapper to store log records.
     *
     */
    private class InnerLog {
        /**
         * Id of the TASK_LOG row. It stays null for entries built from in-memory service logs,
         * which makes addTaskRunProps key the message by a running index instead.
         */
        public BigDecimal tasklogid;
        public Date ts;
        public String logMessage;
    }

    /**
     * Analyze last execution logs and write results to database.
     *
     * @param taskid
     * @param stoplogid
     * @throws Exception
     */
    public void postProcessTaskLogs(long taskid, BigDecimal stoplogid) throws Exception {
        // Same as the three-argument form with auditing of discovered statistics turned off.
        postProcessTaskLogs(taskid, stoplogid, false);
    }

    /**
     * Analyze last execution logs and write results to database.
     *
     * @param taskid
     * @param stoplogid
     * @param auditDiscoveredStatistics
     * @throws Exception
     */
    public void postProcessTaskLogs(long taskid, BigDecimal stoplogid, boolean auditDiscoveredStatistics) throws Exception {
        // Stays UNKNOWN_SCHEDULER unless a START line names a scheduler. A found id is then stored
        // as run.on.scheduler and used to look up the audit component.
        int runningOnScheduler = UNKNOWN_SCHEDULER;

        boolean taskExecutedInSimulation = false;
        // counters
        int failCount = 0;
        int errorCount = 0;
        int warningCount = 0;
        int alertCount = 0;
        // error codes
        ErrorCode.ErrCodeComps taskType = ErrorCode.ErrCodeComps.ETL;
        // The error and fail code sets and the three message lists are created together on the
        // first ERROR, FAIL or ALERT line and stay null for a clean run. Warning codes and
        // messages are created separately, on demand.
        Set<String> errorCodes = null;
        Set<String> failCodes = null;
        Set<String> warnCodes = null;

        List<InnerLog> failMessages = null;
        List<InnerLog> alertMessages = null;
        List<InnerLog> errorMessages = null;
        List<InnerLog> warnMessages = null;

        // error messages
        StringBuilder logb = new StringBuilder();
        // Recovery
        boolean taskhasbeenrecovered = false;
        // query parameters
        QueryParameters qp = new QueryParameters();
        //query manager
        QueryManager qm = new QueryManager();
        // One transaction covers the task read, log read, status read, run update and property
        // inserts. qm is set to null after the commit, so the finally block rolls back only when
        // the commit was not reached.
        try {
            // Start transaction
            qm.startTransaction();
            qm.setExceptionSafeMode(true);
            // task information
            ExtractedData taskData = getTaskTypeByTaskid(qm,taskid);
            if ( taskData.getCell(0, TASK_GROUP) != null){
                // The cell is read as a Number so any numeric column type works; a value of 0
                // selects SYSTEM_TASK and 3 keeps ETL.
                double taskGroup = ((Number)taskData.getCell(0, TASK_GROUP)).doubleValue();
                if (taskGroup == 0)
                    taskType = ErrorCode.ErrCodeComps.SYSTEM_TASK;
            }
            Date taskStartTime = null;

            // stats
            Long newentities = null;
            Long loadedentities = null;
            Long loadedts = null;
            Long loadedconf = null;
            Long loadedobjrel = null;
            Long duration = null;
            Long extrduration = null;
            Long loadduration = null;
            // end time
            long endTime = -1;

            // log records
            qp.clear();
            // Bound in the order the named query expects: stop log id, then task id twice.
            qp.add(stoplogid);
            qp.add(taskid);
            qp.add(taskid);
            qm.execute(GET_LAST_LOG_EX_BY_TASKLOGID, qp);
            // extract result
            ExtractedData ed = qm.getExtractedData();
            // With no result, nothing is updated and no properties are written. Only the commit
            // and the final alert check run, and that check sees all counters at zero.
            if(ed != null) {
                // process records
                for(int i = 0; i < ed.getLoadedRows(); i++ ) {
                    if(ed.getCell(i, TASK_LOG_TYPE_COL) != null ) {
                        // log type
                        final String type = (String) ed.getCell(i, TASK_LOG_TYPE_COL);
                        // ERROR, FAIL, FAILED and ALERT lines all go into the alert log text, but
                        // each kind has its own counter: ERROR in errorCount, ALERT in alertCount,
                        // FAIL and FAILED in failCount.
                        if("ERROR".equalsIgnoreCase(type)
                        || "FAIL".equalsIgnoreCase(type)
                        || "FAILED".equalsIgnoreCase(type)
                        || "ALERT".equalsIgnoreCase(type)){

                            if("ERROR".equalsIgnoreCase(type))
                                errorCount += 1;
                            else  if("ALERT".equalsIgnoreCase(type))
                                alertCount += 1;
                            else
                                failCount+=1; // Count the failure

                            // Add message to error log
                            logb.append("["+ed.getCell(i, TASK_LOG_TS_COL)+"] " + (String)ed.getCell(i, TASK_LOG_TYPE_COL) + " "+  (String)ed.getCell(i, TASK_LOG_MESSAGE_COL) +"\n");

                            if(errorCodes==null) {
                                // error codes
                                errorCodes = new HashSet<String>();
                                errorMessages = new ArrayList<InnerLog>();
                                // fail codes
                                failCodes = new HashSet<String>();
                                failMessages = new ArrayList<InnerLog>();

                                alertMessages = new ArrayList<InnerLog>();
                            }

                            // An explicit code that parses as an ErrorCode goes to failCodes or
                            // errorCodes according to isFailure, and one that does not parse is
                            // still kept in errorCodes. A null or empty code cell falls back to
                            // resolving a code from text with ErrorCodeSolver.
                            if(ed.getCell(i, TASK_LOG_ERROR_CODE) != null) {
                                final String errorCode = (String) ed.getCell(i, TASK_LOG_ERROR_CODE);
                                if(!StringTools.isEmpty(errorCode)) {
                                    try {
                                        final ErrorCode ec = new ErrorCode(errorCode);
                                        if(ec.isFailure())
                                            failCodes.add(errorCode);
                                        else
                                            errorCodes.add(errorCode);
                                    } catch(Exception e) {
                                        // not a valid error code
                                        errorCodes.add(errorCode);
                                    }
                                } else {
                                    // The solver receives the whole alert log text accumulated so
                                    // far, including earlier lines, not only the current message.
                                    final ErrorCode errorCodeParsed = ErrorCodeSolver.getErrorCodeFromMessage(taskType, logb.toString());
                                    try {
                                        // If isFailure throws, the resolved code is still recorded
                                        // as an error code.
                                        if(errorCodeParsed.isFailure())
                                            failCodes.add(errorCodeParsed.getErrorCode());
                                        else
                                            errorCodes.add(errorCodeParsed.getErrorCode());
                                    } catch(Exception e) {
                                        errorCodes.add(errorCodeParsed.getErrorCode());
                                    }
                                }
                            } else {
                                final ErrorCode errorCodeParsed = ErrorCodeSolver.getErrorCodeFromMessage(taskType, logb.toString());
                                try {
                                    if(errorCodeParsed.isFailure())
                                        failCodes.add(errorCodeParsed.getErrorCode());
                                    else
                                        errorCodes.add(errorCodeParsed.getErrorCode());
                                } catch(Exception e) {
                                    errorCodes.add(errorCodeParsed.getErrorCode());
                                }
                            }
                            // Rows without message text are counted and coded but produce no fail,
                            // error or alert message entry.
                            if(ed.getCell(i, TASK_LOG_MESSAGE_COL) != null) {
                                InnerLog lg = new InnerLog();
                                lg.tasklogid = (BigDecimal)ed.getCell(i, TASK_LOG_TASKLOGID_COL);
                                lg.ts = (Date)ed.getCell(i, TASK_LOG_TS_COL);
                                lg.logMessage = (String) ed.getCell(i, TASK_LOG_MESSAGE_COL);

                                if ("ERROR".equalsIgnoreCase(type)) {
                                    errorMessages.add(lg);
                                } else  if ("ALERT".equalsIgnoreCase(type)) {
                                    alertMessages.add(lg);
                                } else {
                                    failMessages.add(lg);
                                }
                            }

                        } else if("STAT".equalsIgnoreCase(type)){
                            // statistic! get message
                            String msg = (String) ed.getCell(i, TASK_LOG_MESSAGE_COL);
                            // STAT lines carry "#NAME=value" after the optional STDOUT tag. Each
                            // recognised name overwrites its variable, so the last STAT line for a
                            // name wins, and unknown names are ignored.
                            if(!StringTools.isEmpty(msg)) {
                                msg = cleanREELogOutput(msg);
                                msg = msg.trim();
                                // parse stats
                                if(msg.startsWith("#NEWENTITIES")) {
                                    newentities = extractStat(msg);
                                } else if(msg.startsWith("#LOADEDCONF")) {
                                    loadedconf = extractStat(msg);
                                } else if(msg.startsWith("#LOADEDTS")) {
                                    loadedts = extractStat(msg);
                                } else if(msg.startsWith("#LOADEDOBJREL")) {
                                    loadedobjrel = extractStat(msg);
                                } else if(msg.startsWith("#ELAPSEDTOTAL")) {
                                    duration = extractStat(msg);
                                } else if(msg.startsWith("#ELAPSEDEXTRACTION")) {
                                    extrduration = extractStat(msg);
                                } else if(msg.startsWith("#ELAPSEDLOAD")) {
                                    loadduration = extractStat(msg);
                                } else if(msg.startsWith("#LOADEDENTITIES")) {
                                    loadedentities = extractStat(msg);
                                }
                            }
                        } else if("WARNING".equalsIgnoreCase(type) || "WARN".equalsIgnoreCase(type)){

                            // Warnings never affect the alert decision; they only feed
                            // warning.count, warning.codes and the warn.msg properties.
                            warningCount+=1; // Count the warning

                            if(ed.getCell(i, TASK_LOG_ERROR_CODE) != null) {
                                final String errorCode = (String) ed.getCell(i, TASK_LOG_ERROR_CODE);
                                if(!StringTools.isEmpty(errorCode)) {
                                    if (warnCodes == null)
                                        warnCodes = new HashSet<String>();
                                    warnCodes.add(errorCode);
                                }
                            }

                            // A warning message containing the recovery text marks the run as
                            // recovered, which is stored later as task.recovered=true.
                            if(ed.getCell(i, TASK_LOG_MESSAGE_COL) != null) {
                                if (warnMessages == null)
                                    warnMessages = new ArrayList<InnerLog>();
                                InnerLog lg = new InnerLog();
                                lg.tasklogid = (BigDecimal)ed.getCell(i, TASK_LOG_TASKLOGID_COL);
                                lg.ts = (Date)ed.getCell(i, TASK_LOG_TS_COL);
                                lg.logMessage = (String) ed.getCell(i, TASK_LOG_MESSAGE_COL);
                                warnMessages.add(lg);

                                // Check for recovery
                                if (StringTools.notEmpty(lg.logMessage) && lg.logMessage.contains("Recovering task execution."))
                                    taskhasbeenrecovered = true;
                            }
                        }else  if("START".equalsIgnoreCase(type)){
                            // start time?
                            taskStartTime = (Date)ed.getCell(i, TASK_LOG_TS_COL);
                            String logline = null;
                            // The scheduler id comes from the text after "on scheduler:". "12 -
                            // hostA" gives 12 from the part before '-', and "hostA-12" falls back
                            // to the part after the first '-', giving 12. If both fail, the whole
                            // trimmed tail is parsed. Any remaining failure, including a null
                            // message, is logged with the line and leaves the previous value.
                            try {
                                logline = (String) ed.getCell(i, TASK_LOG_MESSAGE_COL);
                                String[] spl = logline.split("on scheduler:");
                                if(spl != null && spl.length > 1 && spl[1] != null) {
                                    String sc = spl[1].trim();
                                    String or =sc;
                                    spl = sc.split("-");
                                    sc = spl[0].trim();
                                    try
                                    {
                                        runningOnScheduler = Integer.parseInt(sc);
                                    }
                                    catch(Exception e)
                                    {
                                        // Try other exploration types
                                        if (spl.length>1)
                                        {
                                            try
                                            {
                                                sc = spl[1].trim();
                                                runningOnScheduler = Integer.parseInt(sc);
                                            }
                                            catch(Exception e1)
                                            {
                                                runningOnScheduler = Integer.parseInt(or);
                                            }
                                        }
                                    }
                                }
                            } catch(Exception e) {
                                logger.error(e, logline);
                            }
                        } else  if("REPORT".equalsIgnoreCase(type)){
                            // simulation mode?
                            String logline = (String) ed.getCell(i, TASK_LOG_MESSAGE_COL);
                            // Any REPORT line mentioning simulation mode turns off the alert at
                            // the end and is stored as simulation.mode=true.
                            if(!StringTools.isEmpty(logline) && logline.contains("simulation mode")) {
                                taskExecutedInSimulation = true;
                            }
                        }
                    }
                }
                // Missing duration? Calculate it here
                if(duration == null && taskStartTime != null) {
                    // Without #ELAPSEDTOTAL, the duration is measured from the START timestamp to
                    // now in whole seconds; a start 95,400 ms ago gives 95. A start in the future
                    // gives a negative value, which is replaced by 1.
                    endTime = System.currentTimeMillis();
                    duration = ((endTime  - taskStartTime.getTime()) / 1000);
                    if(duration < 0) {
                        duration = 1L; // 1 sec?
                    }
                }
                ed = null;

                // status
                qp.clear();
                qp.add(taskid);
                // Row 0 supplies exit code, status and parent id, which are written back unchanged
                // apart from the status rule below.
                qm.execute(TASK_STATUS_SELECT, qp);
                // extract result
                ed = qm.getExtractedData();
                final String exitcode = (String) ed.getCell(0, TASK_STATUS_EXITCODE_COL);
                String status = (String) ed.getCell(0, TASK_STATUS_STATUS_COL);
                final BigDecimal taskidparent = (BigDecimal) ed.getCell(0, TASK_STATUS_TASKIDPARENT_COL);

                // A run still WAITING when its logs are post-processed is recorded as ENDED. Other
                // statuses, such as KILLED, pass through and affect which messages addTaskRunProps
                // keeps.
                if("WAITING".equalsIgnoreCase(status))
                    status="ENDED";

                // update task status set last log id and duration
                qp.clear();
                // Values follow the placeholders of SCHEDULER_UTILS_UPDATE_TASK_RUN and end with
                // the task id. Statistics that were not logged are written as null rather than
                // zero.
                qp.add(exitcode);
                qp.add(status); // #status
                qp.add(taskidparent); // #taskidparent
                qp.add(stoplogid); // #lastlogid
                qp.add(duration); // #elapsed
                qp.add(extrduration); // #elapsedextraction
                qp.add(loadduration); // #elapsedload
                qp.add(newentities); // #newentities

                qp.add(loadedconf); // #loadedconf

                qp.add(loadedts); // #loadedts
                // Negative relation counts are written as null. A count of 0 is kept here, while
                // the service path drops it too.
                if (loadedobjrel != null && loadedobjrel >= 0)
                    qp.add(loadedobjrel); // #loadedobjrel
                else
                    qp.add(null);

                qp.add(loadedentities);
                qp.add(taskid); // #taskid
                // execution query, using dedicated query-manager
                qm.execute(SCHEDULER_UTILS_UPDATE_TASK_RUN,qp);
                qp = null;

                // Each key becomes an extra run property. simulation.mode is always present as
                // true or false; the other two keys are added only when known.
                Map<String,String> additionalPropsToAdd = new HashMap<String,String>();

                if (runningOnScheduler != UNKNOWN_SCHEDULER)
                    additionalPropsToAdd.put("run.on.scheduler", Integer.toString(runningOnScheduler));

                if (taskhasbeenrecovered)
                    additionalPropsToAdd.put("task.recovered", Boolean.TRUE.toString());

                additionalPropsToAdd.put("simulation.mode", Boolean.toString(taskExecutedInSimulation));

                // Disable exception logging before calling addTaskRunProps
                qm.logExceptions(false);
                // A null run id makes every property row keyed by task id and sent through the
                // non-TRID queries. Exception logging is off around the call because a failing
                // batch insert is retried row by row inside it.
                addTaskRunProps(null, qm, status, taskid, failCodes, failMessages, failCount, errorCodes, errorMessages, errorCount, warnCodes, warnMessages, warningCount, alertMessages, alertCount, additionalPropsToAdd);
                // Enable exception logging after calling addTaskRunProps
                qm.logExceptions(true);
            }

            // The commit comes before auditing, so audit failures cannot undo the run update.
            qm.commit();
            qm = null;

            if (auditDiscoveredStatistics)
            {
                try{
                    if(logger.isDebugEnabled())
                        logger.debug("Auditing discovered statistics");

                    // Audit rows go through EntityDBHelper outside the committed transaction. Any
                    // failure here is logged and does not stop the alert step.
                    final EntityDBHelper edbh = new EntityDBHelper();
                    TaskT task = TaskT.getInstance();
                    task.setTaskid(taskid);
                    task.setMaxHops(0);
                    task = (TaskT)edbh.select(task);

                    final BigDecimal srcid = task.getSrcid();

                    final StringBuilder idstr = new StringBuilder();
                    // The subcomponent identifies the run; task 42 with source 7 gives
                    // "#etlid:42#srcid:7#".
                    idstr.append("#etlid:").append(taskid).append("#");
                    if(srcid != null) {
                        idstr.append("srcid:").append(srcid).append("#");
                    }

                    // getComponentId returns null for a scheduler id with no entry in the map. The
                    // intValue call then throws into the catch below, and no audit rows are
                    // written.
                    final Integer componentid = getComponentId(runningOnScheduler);

                    // One AuditMessageT is reused for every row, and addAuditMessage gives it a
                    // fresh sequence id each time. Fields set for one row, such as the start
                    // timestamp, carry over into later rows unless they are set again.
                    final AuditMessageT am = AuditMessageT.getInstance();
                    am.setTs(new Date());
                    am.setComponentid(componentid.intValue());

                    //loadedentities
                    if(loadedentities != null){
                        am.setAuditactionid(AuditAction.AuditActionID.ACT_LOADED_OBJECTS.getID());
                        am.setMessage(loadedentities+OBJECT_LOADED_MSG);
                        am.setSubcomponent(idstr.toString());
                        addAuditMessage(edbh, am);
                    }

                    //loaded TS
                    if(loadedts != null){
                        am.setAuditactionid(AuditAction.AuditActionID.LOADED_DATA.getID());
                        am.setMessage(loadedts+" DATA "+LOADED_DATA_MSG);
                        am.setSubcomponent(idstr.toString());
                        addAuditMessage(edbh, am);
                    }

                    //loaded CONF
                    if(loadedconf != null){
                        am.setAuditactionid(AuditAction.AuditActionID.LOADED_CONF.getID());
                        am.setMessage(loadedconf+" CONF "+LOADED_DATA_MSG);
                        am.setSubcomponent(idstr.toString());
                        addAuditMessage(edbh, am);
                    }

                    // start time
                    if(taskStartTime != null){
                        am.setTs(taskStartTime);
                        am.setAuditactionid(AuditAction.AuditActionID.TASK_STARED.getID());
                        am.setMessage("START on scheduler id "+runningOnScheduler);
                        am.setSubcomponent(idstr.toString());
                        addAuditMessage(edbh, am);
                    }

                    // ended time
                    if(duration != null) {
                        // TASK_ENDED is recorded twice. audit writes it with the duration as text
                        // and the current time. The entity row is stamped with start plus
                        // duration, so a start at 10:00:00 with 95 s gives 10:01:35; it uses now
                        // when there is no start time.
                        audit(runningOnScheduler, idstr.toString(), AuditAction.AuditActionID.TASK_ENDED.getID(), duration+"");

                        final Date time = new Date();
                        if(taskStartTime != null)
                            time.setTime(taskStartTime.getTime()+(duration*1000));
                        am.setTs(time);
                        am.setAuditactionid(AuditAction.AuditActionID.TASK_ENDED.getID());
                        am.setMessage("ENDED");
                        am.setSubcomponent(idstr.toString());
                        am.setElapsed(duration);
                        addAuditMessage(edbh, am);
                    }

                }catch(Exception e){
                    logger.error(e, "[SchedulerUtils] error saving audit records");
                }
            }

        } catch(Exception e) {
            logger.error(e, "[SchedulerUtils] sendAlertIfNeeded: error getting data from DB");
        } finally {
            if(qm != null)
                qm.rollback();
        }

        // Runs whether or not the transaction succeeded, using the counters gathered up to any
        // failure. An alert needs at least one ERROR or FAIL line and no ALERT line; fail codes
        // and messages are merged into the error ones first, and in simulation mode only the
        // chosen code is logged.
        try {
            // Task completed with errors
            if( (errorCount > 0 || failCount > 0) && alertCount == 0 ) {
                // merge all error codes
                errorCodes.addAll(failCodes);
                // error messages
                errorMessages.addAll(failMessages);
                if(!taskExecutedInSimulation) {
                    // alert notification
                    sendAlertForTask(taskid, taskType, errorCodes, errorCount + failCount, logb);
                } else {
                    try {
                        List<String> errorCodeList = new ArrayList<String>();
                        errorCodeList.addAll(errorCodes);
                        errorCodeList = ErrorCode.sortAsString(errorCodeList);
                        // Picks the same code a real alert would use: the first after sorting, or
                        // the generic code when the set is empty.
                        ErrorCode errorCode = extractErrorCodeFromList(errorCodeList, taskType);
                        logger.info("[SchedulerUtils] task "+taskid+" executed in simulation mode, turning off alert notification. Generated error code: " + errorCode);
                    } catch(Exception e) {
                        logger.error(e, "Error generating error code");
                    }
                }
            }
        } catch(Exception e) {
            logger.error(e, "[SchedulerUtils] sendAlertIfNeeded: error getting data from DB");
        }
    }

    /**
     * Reads a new id from the entity's sequence before every insert, so the same AuditMessageT can
     * be inserted repeatedly as distinct rows.
     */
    private void addAuditMessage(EntityDBHelper edbh, AuditMessageT am) throws ExceptionContainer {
        am.setAuditmsgid(edbh.readSequence(am));
        edbh.insert(am);
    }

    /**
      * Inserts a TaskRun entry for a service. (without post processing like the one for the ETL). 
      * 
      * @param taskid
      * @param starttime
      * @param exitCode
      * @param status
      * @param runningOnScheduler
      * @param taskExecutedInSimulation
      * @param auditStats
      * @throws Exception
      * @param logentries
      * @param externallySpecifiedPropsToAdd
      * @param taskexecreqid
      */
     public void insertServiceTaskRunEntry(Long taskid, Date starttime, String exitCode, String status, Integer runningOnScheduler, boolean taskExecutedInSimulation,
             HashMap<String,String> auditStats, LimitedSizeLinkedList<Logger.InnerLogEntry> logentries, HashMap<String,String> externallySpecifiedPropsToAdd,
             Integer taskexecreqid) throws Exception {
         // Same as the full form with auditing of discovered statistics turned off.
         insertServiceTaskRunEntry(taskid, starttime, exitCode, status, runningOnScheduler, taskExecutedInSimulation, auditStats, logentries, externallySpecifiedPropsToAdd, taskexecreqid, false);
     }

    /**
     * Inserts a TaskRun entry for a service. (without post processing like the one for the ETL). 
     * 
     * @param taskid
     * @param starttime
     * @param exitCode
     * @param status
     * @param runningOnScheduler
     * @param taskExecutedInSimulation
     * @param auditStats
     * @throws Exception
     * @param logentries
     * @param externallySpecifiedPropsToAdd
     * @param taskexecreqid
     * @param auditDiscoveredStatistics
     */
    public void insertServiceTaskRunEntry(Long taskid, Date starttime, String exitCode, String status, Integer runningOnScheduler, boolean taskExecutedInSimulation,
            HashMap<String,String> auditStats, LimitedSizeLinkedList<Logger.InnerLogEntry> logentries, HashMap<String,String> externallySpecifiedPropsToAdd,
            Integer taskexecreqid, boolean auditDiscoveredStatistics) throws Exception
    {
        // counters
        int failCount = 0;
        int errorCount = 0;
        int warningCount = 0;
        int alertCount = 0;

        // A null start time becomes now. The time is then truncated with DateTools.truncAt at
        // Calendar.HOUR_OF_DAY before it is stored.
        if(starttime == null)
            starttime = new Date();
        starttime = DateTools.truncAt(starttime, Calendar.HOUR_OF_DAY);

        // An empty exit code means RUNNING until the log entries below raise it to WARNING or
        // ERROR.
        if(StringTools.isEmpty(exitCode))
            exitCode = "RUNNING";

        // stats
        Long loadedentities = 0L;
        // Each statistic parses its auditStats entry and falls back to 0 when the entry is missing
        // or malformed or the map is null; loadedobjrel falls back to null instead.
        // "#LOADEDTS"="250" gives 250 and "abc" gives 0.
        try { loadedentities = Long.parseLong(auditStats.get("#LOADEDENTITIES")); } catch(Exception e) {}
        Long newentities = 0L;
        try { newentities = Long.parseLong(auditStats.get("#NEWENTITIES")); } catch(Exception e) {}
        Long loadduration = 0L;
        try { loadduration = Long.parseLong(auditStats.get("#ELAPSEDLOAD")); } catch(Exception e) {}
        Long loadedconf = 0L;
        try { loadedconf = Long.parseLong(auditStats.get("#LOADEDCONF")); } catch(Exception e) {}
        Long loadedts = 0L;
        try { loadedts = Long.parseLong(auditStats.get("#LOADEDTS")); } catch(Exception e) {}
        Long loadedobjrel = null;
        try { loadedobjrel = Long.parseLong(auditStats.get("#LOADEDOBJREL")); } catch(Exception e) {}


        // error codes
        Set<String> errorCodes = new HashSet<String>();
        Set<String> failCodes = new HashSet<String>();
        Set<String> warnCodes = new HashSet<String>();

        List<InnerLog> failMessages = new ArrayList<InnerLog>();
        List<InnerLog> errorMessages = new ArrayList<InnerLog>();
        List<InnerLog> warnMessages = new ArrayList<InnerLog>();
        List<InnerLog> alertMessages = new ArrayList<InnerLog>();

        // evaluate logs
        if(logentries != null) {
            for(Logger.InnerLogEntry le : logentries) {
                // Messages of 4000 characters or more are cut to 3999 in the entry itself.
                if(StringTools.notEmpty(le.message) && le.message.length() >= MAX_MSG_SIZE)
                    le.message = le.message.substring(0,MAX_MSG_SIZE-1);
                // Entries fall into the same counters as in postProcessTaskLogs. Codes come only
                // from the entry's ErrorCode, ALERT codes go to errorCodes, and no code is
                // resolved from text. Every entry in this group sets exitCode to ERROR.
                if("ERROR".equalsIgnoreCase(le.level)
                || "FAIL".equalsIgnoreCase(le.level)
                || "FAILED".equalsIgnoreCase(le.level)
                || "ALERT".equalsIgnoreCase(le.level)) {
                    if("ERROR".equalsIgnoreCase(le.level)) {
                        errorCount += 1;
                        if(le.ecode != null)
                            errorCodes.add(le.ecode.getErrorCode());
                        InnerLog lg = new InnerLog();
                        lg.ts = new Date(le.ts.longValue());
                        lg.logMessage = le.message;
                        errorMessages.add(lg);
                    } else  if("ALERT".equalsIgnoreCase(le.level)) {
                        alertCount += 1;
                        if(le.ecode != null)
                            errorCodes.add(le.ecode.getErrorCode());
                        InnerLog lg = new InnerLog();
                        lg.ts = new Date(le.ts.longValue());
                        lg.logMessage = le.message;
                        alertMessages.add(lg);
                    } else {
                        failCount+=1; // Count the failure
                        if(le.ecode != null)
                            failCodes.add(le.ecode.getErrorCode());

                        InnerLog lg = new InnerLog();
                        lg.ts = new Date(le.ts.longValue());
                        lg.logMessage = le.message;
                        failMessages.add(lg);
                    }

                    exitCode = "ERROR";
                } else if("WARNING".equalsIgnoreCase(le.level) || "WARN".equalsIgnoreCase(le.level)){
                    warningCount+=1; // Count the warning
                    InnerLog lg = new InnerLog();
                    lg.ts = new Date(le.ts.longValue());
                    lg.logMessage = le.message;
                    warnMessages.add(lg);
                    // A warning turns RUNNING or any other code into WARNING, but it never
                    // replaces an exit code equal to ERROR, whatever the order of the entries.
                    if(!"ERROR".equals(exitCode))
                        exitCode = "WARNING";
                }
            }
        }
        logentries = null;

        // -----------------------------------------------------------------------------------
        // query manager
        final QueryManager qmm = new QueryManager();
        qmm.startTransaction();
        try {
            final long taskrunseq = qmm.readSequence(TASK_RUN);
            QueryParameters qp = new QueryParameters();
            qp.add(taskrunseq);
            qp.add(taskid);
            qp.add(starttime);
            qp.add(null); // no start log id
            qp.add(exitCode);
            qp.add(taskexecreqid);

            if(logger.isDebugEnabled())
                logger.debug("[SchedulerUtil] Insert TaskRun for service %s (taskrun:%s,exitcode:%s)", new Object[]{taskid, taskrunseq, exitCode});

            qmm.execute(SCHEDULER_UTILS_INSERT_STARTLOGID,qp);

            // update task status
            qp.clear();
            // Placeholder order for SCHEDULER_UTILS_UPDATE_TASK_RUN_WITH_TRID. It carries
            // taskexecreqid between loadedts and loadedobjrel and ends with the run sequence, so
            // it differs from the post-processing parameter list.
            qp.add(exitCode);
            qp.add(status); // #status
            qp.add(null); // #taskidparent
            qp.add(null); // #lastlogid
            qp.add(null); // #elapsed
            qp.add(null); // #elapsedextraction
            qp.add(loadduration); // #elapsedload
            qp.add(newentities); // #newentities

            qp.add(loadedconf); // #loadedconf
            qp.add(loadedts); // #loadedts
            qp.add(taskexecreqid);

            // Only a positive relation count is stored; 0 and negative values become null.
            if (loadedobjrel != null && loadedobjrel > 0)
                qp.add(loadedobjrel); // #loadedobjrel
            else
                qp.add(null);

            qp.add(loadedentities);
            qp.add(taskrunseq);

            if(logger.isDebugEnabled())
                logger.debug("[SchedulerUtil] Update TaskRun for service %s (taskrun:%s,exitcode:%s,status:%s)", new Object[]{taskid, taskrunseq, exitCode, status});

            // execution query, using dedicated query-manager
            qmm.execute(SCHEDULER_UTILS_UPDATE_TASK_RUN_WITH_TRID,qp);
            qp = null;

            // additional properties
            final Map<String,String> additionalPropsToAdd = new HashMap<String,String>();

            // Null and UNKNOWN_SCHEDULER both mean that no run.on.scheduler property is written.
            if (runningOnScheduler != null && runningOnScheduler != UNKNOWN_SCHEDULER)
                additionalPropsToAdd.put("run.on.scheduler", Integer.toString(runningOnScheduler));

            additionalPropsToAdd.put("simulation.mode", Boolean.toString(taskExecutedInSimulation));

            // externally specified additional props
            if(externallySpecifiedPropsToAdd != null && externallySpecifiedPropsToAdd.size()>0) {
                for(final String k : externallySpecifiedPropsToAdd.keySet()) {
                    additionalPropsToAdd.put(k,externallySpecifiedPropsToAdd.get(k));
                }
            }
            // set task run additional properties
            addTaskRunProps(new BigDecimal(taskrunseq), qmm, status, taskid, failCodes, failMessages, failCount, errorCodes, errorMessages, errorCount, warnCodes, warnMessages, warningCount, alertMessages, alertCount, additionalPropsToAdd);
        } finally {
            qmm.commit();
        }

        // Writes the same audit records as post-processing, without the start and end ones.
        // Because the statistics default to 0, all three rows are written even when nothing was
        // reported, with a count of 0.
        if (auditDiscoveredStatistics)
        {
            try{
                if(logger.isDebugEnabled())
                    logger.debug("Auditing discovered statistics");

                final EntityDBHelper edbh = new EntityDBHelper();
                TaskT task = TaskT.getInstance();
                task.setTaskid(taskid);
                task.setMaxHops(0);
                task = (TaskT)edbh.select(task);

                final BigDecimal srcid = task.getSrcid();

                final StringBuilder idstr = new StringBuilder();
                idstr.append("#etlid:").append(taskid).append("#");
                if(srcid != null) {
                    idstr.append("srcid:").append(srcid).append("#");
                }

                final Integer componentid = getComponentId(runningOnScheduler);

                final AuditMessageT am = AuditMessageT.getInstance();
                am.setTs(new Date());
                am.setComponentid(componentid.intValue());

                //loadedentities
                if(loadedentities != null){
                    am.setAuditactionid(AuditAction.AuditActionID.ACT_LOADED_OBJECTS.getID());
                    am.setMessage(loadedentities+OBJECT_LOADED_MSG);
                    am.setSubcomponent(idstr.toString());
                    addAuditMessage(edbh, am);
                }

                //loaded TS
                if(loadedts != null){
                    am.setAuditactionid(AuditAction.AuditActionID.LOADED_DATA.getID());
                    am.setMessage(loadedts+" DATA "+LOADED_DATA_MSG);
                    am.setSubcomponent(idstr.toString());
                    addAuditMessage(edbh, am);
                }

                //loaded CONF
                if(loadedconf != null){
                    am.setAuditactionid(AuditAction.AuditActionID.LOADED_CONF.getID());
                    am.setMessage(loadedconf+" CONF "+LOADED_DATA_MSG);
                    am.setSubcomponent(idstr.toString());
                    addAuditMessage(edbh, am);
                }
            }catch(Exception e){
                logger.error(e, "[SchedulerUtils] error saving audit records");
            }
        }
    }

    /**
     * Add dynamic properties for the task run.
     *
     * @param lastTaskRunId
     * @param qm
     * @param status
     * @param taskid
     * @param failCodes
     * @param failMessages
     * @param failCount
     * @param errorCodes
     * @param errorMessages
     * @param errorCount
     * @param warnCodes
     * @param warnMessages
     * @param warnCount
     * @param alertMessages
     * @param alertCount
     * @param additionalProps
     * @throws Exception
     */
    private void addTaskRunProps(BigDecimal lastTaskRunId, QueryManager qm, String status, long taskid, Set<String> failCodes, List<InnerLog> failMessages, int failCount, Set<String> errorCodes, List<InnerLog> errorMessages, int errorCount, Set<String> warnCodes, List<InnerLog> warnMessages, int warnCount, List<InnerLog> alertMessages, int alertCount, Map<String, String> additionalProps) throws Exception {
        // add alerts to failures
        failCount+=alertCount;
        // Alerts are folded into failures: alertCount is added to failCount and alert messages are
        // appended to the fail list, changing the caller's list. Stored properties therefore hold
        // no separate alert entries.
        if(failMessages != null)  {
            failMessages.addAll(alertMessages);
        } else {
            failMessages = alertMessages;
        }

        final List<QueryParameters> params = new ArrayList<QueryParameters>();
        final List<QueryParameters> additional = new ArrayList<QueryParameters>();

        // Extra properties with null or empty values are skipped. Each row is the run id or task
        // id, then the key, then the value.
        if(additionalProps != null && additionalProps.size() > 0){
            for(final String k : additionalProps.keySet()) {
                final String v = additionalProps.get(k);
                if(!StringTools.isEmpty(v)){
                    QueryParameters qpi = new QueryParameters();
                    if (lastTaskRunId!=null)
                        qpi.add(lastTaskRunId);
                    else
                        qpi.add(taskid);
                    qpi.add(k);
                    qpi.add(v);
                    additional.add(qpi);
                }
            }
        }

        // fail.count and each fail message become rows; three FAIL lines and one ALERT give
        // fail.count=4.
        if (failCount>0) {
            QueryParameters qp = new QueryParameters();
            if (lastTaskRunId!=null)
                qp.add(lastTaskRunId);
            else
                qp.add(taskid);
            qp.add("fail.count");
            qp.add(Integer.toString(failCount));
            params.add(qp);
            if (failMessages!=null && failMessages.size()>0) {
                int lgIdx = 0;
                for(InnerLog lg : failMessages) {
                    // Entries without a message or timestamp are skipped. In a KILLED run,
                    // messages containing ETL_FINISHED_WITH_ERROR_LOG are also dropped, though
                    // they still count.
                    if (lg!=null && lg.logMessage!=null && lg.ts!=null) {
                        if (!("KILLED".equalsIgnoreCase(status) && lg.logMessage.contains(ETL_FINISHED_WITH_ERROR_LOG))) {
                            qp = new QueryParameters();
                            if (lastTaskRunId!=null)
                                qp.add(lastTaskRunId);
                            else
                                qp.add(taskid);
                            // Keys are made unique with the log id and timestamp: log 1234 at 1700
                            // ms gives fail.msg.1234.1700. Without a log id, a per-kind index
                            // starting at 0 takes its place.
                            if (lg.tasklogid!=null)
                                qp.add("fail.msg."+lg.tasklogid.toPlainString()+"."+lg.ts.getTime());
                            else
                                qp.add("fail.msg."+(lgIdx++)+"."+lg.ts.getTime());
                            qp.add(lg.logMessage);
                            params.add(qp);
                        }
                    }
                }
            }
        }

        // Same scheme as the failures, using error.count and error.msg keys.
        if (errorCount>0) {
            QueryParameters qp = new QueryParameters();
            if (lastTaskRunId!=null)
                qp.add(lastTaskRunId);
            else
                qp.add(taskid);
            qp.add("error.count");
            qp.add(Integer.toString(errorCount));
            params.add(qp);
            if (errorMessages!=null && errorMessages.size()>0) {
                int lgIdx = 0;
                for(InnerLog lg : errorMessages) {
                    if (lg!=null && lg.logMessage!=null && lg.ts!=null) {
                        if (!("KILLED".equalsIgnoreCase(status) && lg.logMessage.contains(ETL_FINISHED_WITH_ERROR_LOG))) {
                            qp = new QueryParameters();
                            if (lastTaskRunId!=null)
                                qp.add(lastTaskRunId);
                            else
                                qp.add(taskid);
                            if (lg.tasklogid!=null)
                                qp.add("error.msg."+lg.tasklogid.toPlainString()+"."+lg.ts.getTime());
                            else
                                qp.add("error.msg."+(lgIdx++)+"."+lg.ts.getTime());
                            qp.add(lg.logMessage);
                            params.add(qp);
                        }
                    }
                }
            }
        }

        // Warnings use the same key scheme but are kept even in KILLED runs.
        if (warnCount>0) {
            QueryParameters qp = new QueryParameters();
            if (lastTaskRunId!=null)
                qp.add(lastTaskRunId);
            else
                qp.add(taskid);
            qp.add("warning.count");
            qp.add(Integer.toString(warnCount));
            params.add(qp);
            if (warnMessages!=null && warnMessages.size()>0) {
                int lgIdx = 0;
                for(InnerLog lg : warnMessages)
                    if (lg!=null && lg.logMessage!=null && lg.ts!=null) {
                        qp = new QueryParameters();
                        if (lastTaskRunId!=null)
                            qp.add(lastTaskRunId);
                        else
                            qp.add(taskid);
                        if (lg.tasklogid!=null)
                            qp.add("warn.msg."+lg.tasklogid.toPlainString()+"."+lg.ts.getTime());
                        else
                            qp.add("warn.msg."+(lgIdx++)+"."+lg.ts.getTime());
                        qp.add(lg.logMessage);
                        params.add(qp);
                    }
            }
        }

        // fail codes
        if(failCodes != null && failCodes.size()>0) {
            // Codes are joined with ';' in set iteration order. A joined string over 4000
            // characters is passed to PropertiesBuilder.tokenizeProps, and each property it
            // returns becomes its own row.
            final String codestr = StringTools.join(failCodes, ";");
            Properties pr = new Properties();
            pr.put("fail.codes", codestr);
            if (codestr!=null && codestr.length()>MAX_MSG_SIZE) {
                pr = PropertiesBuilder.tokenizeProps(pr);
            }
            // add properties
            final Iterator<Map.Entry<Object, Object>> it = pr.entrySet().iterator();
            while(it.hasNext()) {
                final Map.Entry<Object, Object> ent = it.next();
                QueryParameters qp = new QueryParameters();
                if (lastTaskRunId!=null)
                    qp.add(lastTaskRunId);
                else
                    qp.add(taskid);
                qp.add(ent.getKey());
                qp.add(ent.getValue());
                params.add(qp);
            }
        }

        // error codes
        if(errorCodes != null && errorCodes.size()>0) {
            // Same handling as the fail codes, under the error.codes key.
            final String codestr = StringTools.join(errorCodes, ";");
            Properties pr = new Properties();
            pr.put("error.codes", codestr);
            if (codestr!=null && codestr.length()>MAX_MSG_SIZE) {
                pr = PropertiesBuilder.tokenizeProps(pr);
            }
            // add properties
            final Iterator<Map.Entry<Object, Object>> it = pr.entrySet().iterator();
            while(it.hasNext()) {
                final Map.Entry<Object, Object> ent = it.next();
                QueryParameters qp = new QueryParameters();
                if (lastTaskRunId!=null)
                    qp.add(lastTaskRunId);
                else
                    qp.add(taskid);
                qp.add(ent.getKey());
                qp.add(ent.getValue());
                params.add(qp);
            }
        }

        // warning codes
        if(warnCodes != null && warnCodes.size()>0) {
            // Same handling as the fail codes, under the warning.codes key.
            final String codestr = StringTools.join(warnCodes, ";");
            Properties pr = new Properties();
            pr.put("warning.codes", codestr);
            if (codestr!=null && codestr.length()>MAX_MSG_SIZE) {
                pr = PropertiesBuilder.tokenizeProps(pr);
            }
            // add properties
            final Iterator<Map.Entry<Object, Object>> it = pr.entrySet().iterator();
            while(it.hasNext()) {
                final Map.Entry<Object, Object> ent = it.next();
                QueryParameters qp = new QueryParameters();
                if (lastTaskRunId!=null)
                    qp.add(lastTaskRunId);
                else
                    qp.add(taskid);
                qp.add(ent.getKey());
                qp.add(ent.getValue());
                params.add(qp);
            }
        }

        // execute batch
        if(params.size() > 0 || additional.size() > 0){
            // Additional properties are inserted ahead of counts, messages and codes in one batch.
            if (params.size()>0)
                additional.addAll(params);
            try {
                if (lastTaskRunId!=null)
                    qm.executeBatch(SCHEDULER_UTILS_INSERT_INTO_TASK_RUN_PROPS_WITH_TRID, additional);
                else
                    qm.executeBatch(SCHEDULER_UTILS_INSERT_INTO_TASK_RUN_PROPS, additional);
            } catch(QueryException e){
                // insert records one by one, updating the existing ones
                for(QueryParameters qp : additional) {
                    // When the batch fails, each row is retried alone, so rows that already exist
                    // do not block the new ones.
                    try {
                        if (lastTaskRunId!=null)
                            qm.execute(SCHEDULER_UTILS_INSERT_INTO_TASK_RUN_PROPS_WITH_TRID, qp);
                        else
                            qm.execute(SCHEDULER_UTILS_INSERT_INTO_TASK_RUN_PROPS, qp);
                    } catch(QueryException ee){
                        // The update query takes value, run or task id, then key, so the insert
                        // parameters (id, key, value) are reordered. A failed update propagates to
                        // the caller.
                        final QueryParameters qpu = new QueryParameters();
                        qpu.add(qp.get(2));
                        qpu.add(qp.get(0));
                        qpu.add(qp.get(1));
                        if (lastTaskRunId!=null)
                            qm.execute(SCHEDULER_UTILS_UPDATE_INTO_TASK_RUN_PROPS_WITH_TRID, qpu);
                        else
                            qm.execute(SCHEDULER_UTILS_UPDATE_INTO_TASK_RUN_PROPS, qpu);
                    }
                }
            }
        }
    }

    /**
     * Send an alert in case that an error task has occurred
     *
     * @param taskid
     * @param compType
     * @param errorCodes
     * @param errorCount
     * @param logb
     */
    private void sendAlertForTask(long taskid, ErrorCode.ErrCodeComps compType, Set<String> errorCodes,
            int errorCount, StringBuilder logb) throws Exception {
        // Uses its own manager, outside the post-processing transaction, which has already been
        // committed or rolled back at this point.
        final QueryManager qm = new QueryManager();
        final QueryParameters qp = new QueryParameters();
        qp.add(taskid);
        qm.execute(SELECT_TASK_QUERY, qp);
        final ExtractedData edTask = qm.getExtractedData();
        String task_name = "";
        // The defaults remain when the task row is absent: empty name, scheduler 0, no type and no
        // host.
        BigDecimal scheduler_id = new BigDecimal(0);
        BigDecimal tasktypeid = null;
        BigDecimal hostid = null;
        if(edTask!=null && edTask.getLoadedRows()>0){
            task_name = (String)edTask.getCell(0, TASK_NAME_COL);
            scheduler_id = (BigDecimal)edTask.getCell(0, TASK_SCHEDULERID_COL);
            tasktypeid = (BigDecimal)edTask.getCell(0, TASK_TASKTYPEID_COL);
            hostid = (BigDecimal)edTask.getCell(0, TASK_HOSTID_COL);
        }

        //Do not send error mail for task type 16
        if(tasktypeid != null && 16 == tasktypeid.intValue()) {
            return;
        }

        List<String> errorCodeList = new ArrayList<String>();
        errorCodeList.addAll(errorCodes);
        // Codes are sorted with ErrorCode.sortAsString and joined with ", " for the message text,
        // and the first sorted code becomes the alert's code.
        errorCodeList = ErrorCode.sortAsString(errorCodeList);
        final String errorCodesString = StringTools.join(errorCodeList, ", ");
        // Task "load" with id 42 on scheduler 3 and 2 errors starts "Task load [ taskid = 42
        // schedulerid = 3] completed with 2 errors. See log below.", followed by the detected
        // codes and the accumulated log lines.
        String cont = "Task "+task_name+" [ taskid = "+taskid+" schedulerid = "+scheduler_id.intValue()+"]"+" completed with "+errorCount+" errors. See log below.\n\n";

        if(StringTools.notEmpty(errorCodesString))
            cont += "Errors detected: "+errorCodesString+"\n\n";

        cont += "Details:\n\n";
        cont += logb.toString();

        logger.debug("[SchedulerUtils] sending mail alert");

        // get the first error code
        ErrorCode errorCode = extractErrorCodeFromList(errorCodeList, compType);

        // taskName is taken off the logger while the alert is raised, and it is put back only if
        // it had been set.
        final Object taskname = logger.getProperty("taskName");
        logger.removeProperty("taskName");
        logger.alert(true, errorCode, ErrorCode.ErrCodeComps.SCHEDULER, hostid, cont);
        if(taskname != null)
            logger.putProperty("taskName", taskname);
        logger.info("Alert sent for task:"+taskid);
        // After the alert, an audit row with SCHEDULER_TASK_ERROR is written for the task's
        // scheduler.
        audit(scheduler_id.intValue(), null, SchedulerAudit.SCHEDULER_TASK_ERROR, "Task "+taskid+" ["+task_name+"]"+" finished with "+errorCount+" errors");
    }

    /**
     * Returns an ErrorCode for the first list entry. For an empty list it builds one from BCO_,
     * the component type and the generic suffix.
     */
    private ErrorCode extractErrorCodeFromList(List<String> errorCodeList, ErrorCode.ErrCodeComps compType) {
        String alertErrorCode = null;
        if(errorCodeList.size() != 0)  {
            alertErrorCode = errorCodeList.get(0);
        } else {
            alertErrorCode = "BCO_" + compType + "_" + ErrorCode.SUFFIX_GENERIC_ERROR;
        }
        return new ErrorCode(alertErrorCode);
    }

    /**
     * Send an alert in case that an error task has occurred
     *
     * @param taskid
     * @param alerts
     */
    public void sendAlertIfNeeded(long taskid,List<String> alerts)
    {
    	if(logger.isDebugEnabled())
    	{
    		logger.debug("[SchedulerUtils] try to send a notification.");
    	}
        // Rebuilds error count, codes and log text from the task's last execution log, read with
        // dedicated managers, and raises the same kind of alert as sendAlertForTask. ALERT lines
        // are not counted here, FAIL and FAILED count as errors, explicit codes are kept without
        // an isFailure check, and there is no task-type exclusion. The alerts parameter is only
        // logged, and every exception is logged and swallowed.
        try {
            // task information
            ExtractedData taskData = getTaskTypeByTaskid(taskid);
            ErrorCode.ErrCodeComps taskType = ErrorCode.ErrCodeComps.ETL;
            if ( taskData.getCell(0, TASK_GROUP) != null){
                double taskGroup = ((Number)taskData.getCell(0, TASK_GROUP)).doubleValue();
                if (taskGroup == 0)
                    taskType = ErrorCode.ErrCodeComps.SYSTEM_TASK;
            }

            // process last log
            ExtractedData ed = getLastExecLog(taskid);
            if(ed != null) {
                int errorCount = 0;
                final StringBuilder logb = new StringBuilder();
                final Set<String> errorCodes = new HashSet<String>();
                for(int i = 0; i < ed.getLoadedRows(); i++ ) {
                    if(ed.getCell(i, TASK_LOG_TYPE_COL) != null ) {
                        final String type = (String) ed.getCell(i, TASK_LOG_TYPE_COL);
                        if("ERROR".equalsIgnoreCase(type)
                        || "FAIL".equalsIgnoreCase(type)
                        || "FAILED".equalsIgnoreCase(type))
                        {
                            errorCount += 1;
                            logb.append("["+ed.getCell(i, TASK_LOG_TS_COL)+"] " + (String)ed.getCell(i, TASK_LOG_TYPE_COL) + " "+  (String)ed.getCell(i, TASK_LOG_MESSAGE_COL) +"\n");

                            if(ed.getCell(i, TASK_LOG_ERROR_CODE) != null) {
                                final String errorCode = (String) ed.getCell(i, TASK_LOG_ERROR_CODE);
                                if(StringTools.notEmpty(errorCode)) {
                                    errorCodes.add(errorCode);
                                } else {
                                    // With an empty code cell, the code is resolved from the
                                    // accumulated log text, as in postProcessTaskLogs.
                                    final ErrorCode errorCodeParsed = ErrorCodeSolver.getErrorCodeFromMessage(taskType, logb.toString());
                                    errorCodes.add(errorCodeParsed.getErrorCode());
                                }
                            } else {
                                final ErrorCode errorCodeParsed = ErrorCodeSolver.getErrorCodeFromMessage(taskType, logb.toString());
                                errorCodes.add(errorCodeParsed.getErrorCode());
                            }
                        }
                    }
                }
                // Task completed with errors
                if(errorCount > 0) {

                	if(logger.isDebugEnabled())
                	{
                		logger.debug("[SchedulerUtils] - errors! sending alerts "+alerts);
                	}

                    final QueryManager qmp = new QueryManager();
                    final QueryParameters qp = new QueryParameters();
                    qp.add(taskid);
                    qmp.execute(SELECT_TASK_QUERY, qp);
                    final ExtractedData edTask = qmp.getExtractedData();
                    String task_name = "";
                    BigDecimal scheduler_id = new BigDecimal(0);
                    BigDecimal hostid = null;
                    if(edTask!=null && edTask.getLoadedRows()>0){
                        task_name = (String)edTask.getCell(0, TASK_NAME_COL);
                        scheduler_id = (BigDecimal)edTask.getCell(0, TASK_SCHEDULERID_COL);
                        hostid = (BigDecimal)edTask.getCell(0, TASK_HOSTID_COL);
                    }
                    List<String> errorCodeList = new ArrayList<String>();
                    errorCodeList.addAll(errorCodes);
                    errorCodeList = ErrorCode.sortAsString(errorCodeList);
                    final String errorCodesString = StringTools.join(errorCodeList, ", ");
                    String cont = "Task "+task_name+" [ taskid = "+taskid+" schedulerid = "+scheduler_id.intValue()+"]"+" completed with "+errorCount+" errors. See log below.\n\n";

                    if(!StringTools.isEmpty(errorCodesString))
                        cont += "Errors detected: "+errorCodesString+"\n\n";

                    cont += "Details:\n\n";
                    cont += logb.toString();

                    if(logger.isDebugEnabled())
                    	logger.debug("[SchedulerUtils] sending mail alert");

                    // get the first error code
                    String alertErrorCode = null;
                    // Same choice as extractErrorCodeFromList: the first sorted code, or the
                    // generic code for the task's component.
                    if(errorCodeList.size() != 0)  {
                        alertErrorCode = errorCodeList.get(0);
                    } else {
                        alertErrorCode = "BCO_" + taskType + "_" + ErrorCode.SUFFIX_GENERIC_ERROR;
                    }

                    final Object taskname = logger.getProperty("taskName");
                    logger.removeProperty("taskName");
                    logger.alert(true, new ErrorCode(alertErrorCode), ErrorCode.ErrCodeComps.SCHEDULER, hostid, cont);
                    if(taskname != null)
                        logger.putProperty("taskName", taskname);
                    logger.info("Alert sent for task:"+taskid);
                    audit(scheduler_id.intValue(), null, SchedulerAudit.SCHEDULER_TASK_ERROR, "Task "+taskid+" ["+task_name+"]"+" finished with "+errorCount+" errors");
                }
            }
        } catch(Exception e) {
            logger.error(e, "[SchedulerUtils] sendAlertIfNeeded: error getting data from DB");
        }

    }

    /**
     * Retrieve the current host name for this scheduler
     *
     * @return
     */
    public static String getHostName(boolean cache)
    {
        // Returns the cached name whenever one is set, regardless of cache. Otherwise the name is
        // resolved through InetAddress.getLocalHost, and "" is returned if resolution fails.
        if(!StringTools.isEmpty(schedulerhostname))
            return schedulerhostname;

        String hostname = "";
        Logger logger = Logger.getLogger(SchedulerUtils.class);
        try
        {
            InetAddress localMachine = InetAddress.getLocalHost();
            hostname = localMachine.getHostName();
            if(!StringTools.isEmpty(hostname)) {
                // Names are capped at 254 characters, so a 300-character name keeps its first 254.
                if(hostname.length() > 254)
                    hostname = hostname.substring(0,254);
                if(cache)
                    SchedulerUtils.schedulerhostname = hostname;
                logger.debug("Scheduler host name is: "+SchedulerUtils.schedulerhostname);
            } else {
                logger.debug("NO scheduler host name defined.");
            }
        }
        catch (UnknownHostException uhe)
        {
            logger.debug(uhe);
        }
        return hostname;

    }

    /**
     * Retrieve the current ip address for this scheduler
     *
     * @return
     */
    public static String getIpAddress(boolean cache)
    {
        // Same caching rule as getHostName. The textual address of the local host is returned, or
        // "" on UnknownHostException, with no length cap.
        if(!StringTools.isEmpty(scheduleripaddress))
            return scheduleripaddress;

        String ip = "";
        Logger logger = Logger.getLogger(SchedulerUtils.class);
        try
        {
            InetAddress localMachine = InetAddress.getLocalHost();
            ip = localMachine.getHostAddress();
            if(!StringTools.isEmpty(ip))
            {
                if(cache)
                    SchedulerUtils.scheduleripaddress = ip;
                logger.debug("Scheduler IP address is: "+SchedulerUtils.scheduleripaddress);
            } else {
                logger.debug("NO scheduler IP address is defined.");
            }
        }
        catch (UnknownHostException uhe)
        {
            logger.debug(uhe);
        }
        return ip;

    }

    /**
     * Insert an audit message
     * @param schedulerid
     * @param idstr
     * @param auditactionid
     * @param message
     */
    public void audit(Integer schedulerid, String idstr, Integer auditactionid, String message)
    {
        try {
            // Messages of 4000 characters or more are cut to 3999.
            if(message != null && message.length() >= MAX_MSG_SIZE)
                message = message.substring(0,MAX_MSG_SIZE-1);

            final QueryParameters qp = new  QueryParameters();
            qp.add(new Date());
            qp.add(auditactionid);
            // The component id comes from the cached scheduler map and is null when the scheduler
            // has no entry.
            qp.add(getComponentId(schedulerid));
            qp.add(idstr);
            qp.add(message);

            final QueryManager qm = new QueryManager();
            // Series-type actions use their own insert query. Both get a fresh manager and no
            // explicit transaction, and only QueryException is caught, reported as a warning.
            if(AuditAction.isAMessageSeries(auditactionid)) {
                qm.execute(DATABASE_SCHEDULER_COMMANDER_INSERT_AUDIT_SERIES,qp);
            } else {
                qm.execute(DATABASE_SCHEDULER_COMMANDER_INSERT_AUDIT,qp);
            }
        } catch(QueryException e) {
            logger.warn("Impossible to insert Audit log message. \nStackTrace:" +StringTools.getStacktrace(e));
        }
    }

    /**
     * Get the scheduler component id for the provided scheduler id
     */
    private Integer getComponentId(Integer schedulerid) {
        try {
            // The scheduler-to-component map is loaded once, from column 0 (scheduler id) and
            // column 1 (component id), and never refreshed. The map is published once filled, or
            // after a failed load, which leaves it empty and it is not loaded again.
            if(cmpidcache == null) {
                synchronized (SYNC) {
                    if(cmpidcache == null) {
                        HashMap<Integer, Integer> cache = new HashMap<Integer, Integer>();
                        try {
                            QueryManager qm = new QueryManager();
                            qm.execute(DATABASE_SCHEDULER_COMMANDER_GET_COMPONENTS);
                            ExtractedData ed = qm.getExtractedData();
                            if(ed != null && ed.getLoadedRows()>0){
                                for(int i = 0;i < ed.getLoadedRows(); i++ ){
                                    final BigDecimal schedid = (BigDecimal)ed.getCell(i, 0);
                                    final BigDecimal cmpid = (BigDecimal)ed.getCell(i, 1);
                                    // The first two cells of each row are cast to BigDecimal. When
                                    // rows repeat a scheduler id, the last component id wins.
                                    cache.put(schedid.intValue(), cmpid.intValue());
                                }
                            }
                        } finally {
                            cmpidcache = cache;
                        }
                    }
                }
            }
        } catch(QueryException e) {
            logger.error(e, "Error extracting component id");
        }
        // Returns null for a scheduler id absent from the map.
        return cmpidcache.get(schedulerid);
    }

    /**
     * Queries conf_props for names starting with "datahub.rest.service.". When there are none, it
     * asks CachesManager to clear the cache given by the spec string. Errors are only logged.
     */
    public static void checkSchedulerConfiguration(Logger logger, Integer schedulerid) {

        logger.info("Checking configuration for scheduler: "+schedulerid);

        // check if the service url properties are present in the database
        try {
            QueryManager qm = new QueryManager();
            qm.executeDynamicQuery("select * from conf_props where name like 'datahub.rest.service.%'");
            ExtractedData ed = qm.getExtractedData();
            // A null result does nothing; only an empty result triggers the update request.
            if(ed != null && ed.getLoadedRows() <= 0) {
                logger.info("Requesting services url update");
                CachesManager.clearCache("SKIP_NOT_FUNCTION|FUNCTIONS=SERVICEURLUPDATER");
            }
        } catch (Exception e) {
            logger.error(e, "Error updating services urls");
        }

    }
    
    /**
      * Send the startup request of the automatic patch installer for the local scheduler. 
      */
     public static void requestAutoinstallPatchForLocalSched(Logger logger, SchedulerCommanderInterface commander, Integer schedId) {

         logger.info("Requesting auto installation of patch for local scheduler: "+schedId);
         
         Integer taskid = null;
         
         // Looks for the first task with type id 36 among the scheduler's not-scheduled tasks,
         // then among its scheduled ones, and queues a RUN request for it through the commander.
         // Nothing is sent when no such task exists, and SchedulerException is logged, not
         // rethrown.
         try {
             // check for a not scheduled task
             List <TaskData> tasks = commander.getNotScheduledTasks(schedId);
             if(tasks != null) {
                 for (TaskData t : tasks) {
                     if (t.getTaskTypeId().intValue() == 36) {
                         // Found the autoinstall patch task
                         taskid = t.getTaskid(); 
                         break;
                     }
                 }
             }

             // if not found check for a scheduled task
             if (taskid==null)
             {
                 tasks = commander.getScheduledTasks(schedId);
                 if (tasks!=null)
                     for (TaskData t : tasks)
                         if (t.getTaskTypeId().intValue() == 36) {
                             // Found the autoinstall patch task
                             taskid = t.getTaskid(); 
                             break;
                         }
             }

             if (taskid!=null)
             {
                 // Send a request
                 TaskExecReq ter = new TaskExecReq();
                 // The request carries type RUN, the current timestamp, the found task id and the
                 // deploy.mode=AUTODEPLOY property.
                 ter.setReqtype("RUN");
                 ter.setTs(new Date());
                 ter.setTaskid(taskid);
                 ter.setProperty("deploy.mode", "AUTODEPLOY");

                 commander.insertTaskExecReq(ter);
                 logger.info("Request autoinstall of maintenance activities");
             }
         } catch(SchedulerException he) {
             logger.error(he,"It's not possible to request the autoinstall of maintenance activities");
         }
     }
}
