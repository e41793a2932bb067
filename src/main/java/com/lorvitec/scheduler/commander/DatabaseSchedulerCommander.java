package com.lorvitec.scheduler.commander;

import com.lorvitec.cpit.querymanager.ExtractedData;
import com.lorvitec.cpit.querymanager.QueryException;
import com.lorvitec.cpit.querymanager.QueryManager;
import com.lorvitec.cpit.querymanager.QueryParameters;
import com.lorvitec.scheduler.SchedulerException;
import com.lorvitec.scheduler.SchedulerInterface;
import com.lorvitec.scheduler.data.TaskData;
import com.lorvitec.scheduler.data.TaskExecReq;
import com.lorvitec.scheduler.data.TaskStatus;
import com.lorvitec.scheduler.message.SchedulerCommand;
import com.lorvitec.scheduler.message.TaskRunMessage;
import com.lorvitec.scheduler.util.SchedulerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Commander of type "database": the scheduler's tasks, their status and the execution requests
 * live in the central database (TASK, TASK_PROPS, TASKSTATUS, TASK_EXEC_REQ, TASK_EXEC_REQ_PROPS).
 * {@link #start()} polls TASK_EXEC_REQ for this scheduler's pending requests and executes them.
 */
public class DatabaseSchedulerCommander extends SchedulerCommander {

    private static final String SELECT_TASK = "DatabaseSchedulerCommander.selectTask";
    private static final String SELECT_TASK_PROPS = "DatabaseSchedulerCommander.selectTaskProps";
    private static final String SELECT_SCHEDULED_TASKS = "DatabaseSchedulerCommander.selectScheduledTasks";
    private static final String SELECT_NOT_SCHEDULED_TASKS = "DatabaseSchedulerCommander.selectNotScheduledTasks";
    private static final String SELECT_CONFIGURED_SERVICES = "DatabaseSchedulerCommander.selectConfiguredServices";
    private static final String SELECT_RECOVERY_TASKS = "DatabaseSchedulerCommander.selectRecoveryTasks";
    private static final String UPDATE_TASK_ENABLED = "DatabaseSchedulerCommander.updateTaskEnabled";
    private static final String SELECT_TASK_STATUS = "DatabaseSchedulerCommander.selectTaskStatus";
    private static final String UPSERT_TASK_STATUS = "DatabaseSchedulerCommander.upsertTaskStatus";
    private static final String UPDATE_TASK_RUN_STATUS = "DatabaseSchedulerCommander.updateTaskRunStatus";
    private static final String UPSERT_STATUS_AND_NEXTEXEC = "DatabaseSchedulerCommander.upsertStatusAndNextExecution";
    private static final String UPSERT_TASK_STATUS_STATUS = "DatabaseSchedulerCommander.upsertTaskStatusStatus";
    private static final String UPSERT_TASK_STATUS_NEXTEXEC = "DatabaseSchedulerCommander.upsertTaskStatusNextexec";
    private static final String UPDATE_NEXTEXEC_AND_TASKIDPARENT = "DatabaseSchedulerCommander.updateNextExecutionAndTaskidparent";
    private static final String UPDATE_TASK_STATUS_TASKIDPARENT = "DatabaseSchedulerCommander.updateTaskStatusTaskidparent";
    private static final String UPDATE_TASK_STATUS_LASTEXEC = "DatabaseSchedulerCommander.updateTaskStatusLastexec";
    private static final String UPDATE_TASK_STATUS_EXITCODE = "DatabaseSchedulerCommander.updateTaskStatusExitcode";
    private static final String UPDATE_TASK_EXEC_PCT = "DatabaseSchedulerCommander.updateTaskExecPCT";
    private static final String SELECT_PENDING_REQUESTS = "DatabaseSchedulerCommander.selectPendingRequests";
    private static final String SELECT_EXEC_REQ_PROPS = "DatabaseSchedulerCommander.selectExecReqProps";
    private static final String UPDATE_EXEC_REQ_STATUS = "DatabaseSchedulerCommander.updateExecReqStatus";
    private static final String INSERT_EXEC_REQ = "DatabaseSchedulerCommander.insertExecReq";
    private static final String INSERT_EXEC_REQ_PROP = "DatabaseSchedulerCommander.insertExecReqProp";
    private static final String RESET_ENQUEUED = "DatabaseSchedulerCommander.resetEnqueuedTasks";
    private static final String RESET_ALL_ENQUEUED = "DatabaseSchedulerCommander.resetAllEnqueuedTasks";
    private static final String SELECT_COMPONENT_ID = "DatabaseSchedulerCommander.selectComponentId";

    private static final String TASK_EXEC_REQ = "TASK_EXEC_REQ";

    /**
     * Stands in for a missing TASK.ENDTS (9999-12-31 23:59:59 UTC), so a task without end never expires.
     */
    private static final long FAR_FUTURE = 253402300799000L;

    /**
     * Cleared by {@link #stop()}; the polling loop ends at its next check.
     */
    private volatile boolean running;

    /**
     * Provider constructor, used by the ServiceLoader of SchedulerCommanderFactory.
     */
    public DatabaseSchedulerCommander() {
    }

    @Override
    public String getType() {
        return SchedulerCommanderFactory.DATABASE_COMMANDER;
    }

    /**
     * Creates a new commander bound to the scheduler. No property is read.
     */
    @Override
    public SchedulerCommanderInterface newInstance(SchedulerInterface r, Properties props) {
        DatabaseSchedulerCommander commander = new DatabaseSchedulerCommander();
        commander.init(r);
        return commander;
    }

    /**
     * Polling loop, run on the calling thread until {@link #stop()}: every POLLING_PERIOD it
     * executes this scheduler's requests in status TODO or RETRY, oldest first, then lets the
     * scheduler retry its unhandled updates. After a database failure it waits RECONNECTION_TO.
     */
    @Override
    public void start() {
        running = true;
        logger.info("Database commander polling requests for scheduler #%s", scheduler.getSchedulerid());
        while (running) {
            try {
                Thread.sleep(POLLING_PERIOD);
                List<Integer> handled = new ArrayList<>();
                for (TaskExecReq req : getPendingRequests()) {
                    // SHUTDOWN ends the processing, pending requests included.
                    if (!running) {
                        break;
                    }
                    handled.add(req.getTaskid());
                    req.setProps(getTaskExecProps(req.getTaskexecreqid()));
                    SchedulerCommand cmd = new SchedulerCommand();
                    cmd.setTaskExecReq(req);
                    if (req.getTaskid() != null) {
                        cmd.setTask(getTask(req.getTaskid(), true));
                    }
                    // Taken out of the TODO/RETRY set at once; resetEnqueuedTasks gives it back after a crash.
                    req.setStatus(TaskExecReq.STATUS_PROCESSING);
                    updateExecReqStatus(req);
                    executeRequest(cmd);
                }
                scheduler.checkUnhandledUpdates(handled);
            } catch (QueryException | SchedulerException e) {
                logger.error(e, "Database error while polling execution requests. Retrying in %s ms", RECONNECTION_TO);
                try {
                    Thread.sleep(RECONNECTION_TO);
                } catch (InterruptedException ie) {
                    running = false;
                }
            } catch (InterruptedException e) {
                running = false;
            } catch (Exception e) {
                logger.error(e, "Error while polling execution requests");
            }
        }
        logger.info("Database commander stopped");
    }

    /**
     * Ends the polling loop without waiting for it: it is called from within a request the loop is executing.
     */
    @Override
    public void stop() {
        running = false;
    }

    private List<TaskExecReq> getPendingRequests() throws QueryException {
        ExtractedData ed = query(SELECT_PENDING_REQUESTS, scheduler.getSchedulerid(), NOT_PROCESSED_REQUEST,
                TaskExecReq.STATUS_RETRY);
        List<TaskExecReq> reqs = new ArrayList<>();
        for (int i = 0; i < rows(ed); i++) {
            TaskExecReq req = new TaskExecReq();
            req.setTaskexecreqid(toInteger(ed.getCell(i, TaskExecReq.TASKEXECREQID)));
            req.setTaskid(toInteger(ed.getCell(i, TaskExecReq.TASKID)));
            req.setTs((Date) ed.getCell(i, TaskExecReq.TS));
            req.setReqtype((String) ed.getCell(i, TaskExecReq.REQTYPE));
            req.setExects((Date) ed.getCell(i, TaskExecReq.EXECTS));
            req.setStatus((String) ed.getCell(i, TaskExecReq.STATUS));
            req.setPosition(toInteger(ed.getCell(i, "position")));
            req.setTaskpsetid(toInteger(ed.getCell(i, TaskExecReq.TASKPSETID)));
            reqs.add(req);
        }
        return reqs;
    }

    @Override
    public TaskStatus getTaskStatus(Integer id) {
        TaskStatus ts = new TaskStatus();
        ts.setTaskid(id);
        ts.setStatus(TaskStatus.UNKNOWN);
        try {
            ExtractedData ed = query(SELECT_TASK_STATUS, id);
            if (rows(ed) > 0) {
                ts.setTs((Date) ed.getCell(0, TaskStatus.TS));
                ts.setExitcode((String) ed.getCell(0, TaskStatus.EXITCODE));
                ts.setStatus((String) ed.getCell(0, TaskStatus.STATUS));
                ts.setNextexects((Date) ed.getCell(0, TaskStatus.NEXTEXECTS));
                ts.setLastexects((Date) ed.getCell(0, TaskStatus.LASTEXECTS));
                Integer parent = toInteger(ed.getCell(0, TaskStatus.TASKIDPARENT));
                if (parent != null) {
                    ts.setTaskidparent(parent);
                }
                Number taskrunid = (Number) ed.getCell(0, TaskStatus.TASKRUNID);
                if (taskrunid != null) {
                    ts.setTaskRunId(taskrunid.longValue());
                }
            }
        } catch (QueryException e) {
            logger.error(e, "Error loading status of task %s", id);
        }
        return ts;
    }

    /**
     * Marks each task RECOVERING.
     */
    @Override
    public void setRecoveryTaskStatus(List<TaskData> data) throws SchedulerException {
        for (TaskData task : data) {
            execute(UPSERT_TASK_STATUS_STATUS, task.getTaskid(), new Date(), TaskStatus.RECOVERING);
        }
    }

    /**
     * Sets back to TODO the requests left ENQUEUED or PROCESSING by a previous run, for the tasks
     * of the given schedulers, or of all schedulers when the list is null.
     */
    @Override
    public void resetEnqueuedTasks(ArrayList<Integer> schedulerids) {
        try {
            if (schedulerids == null) {
                execute(RESET_ALL_ENQUEUED, NOT_PROCESSED_REQUEST, TaskExecReq.STATUS_ENQUEUED,
                        TaskExecReq.STATUS_PROCESSING);
            } else {
                for (Integer schedulerid : schedulerids) {
                    execute(RESET_ENQUEUED, NOT_PROCESSED_REQUEST, TaskExecReq.STATUS_ENQUEUED,
                            TaskExecReq.STATUS_PROCESSING, schedulerid);
                }
            }
        } catch (SchedulerException e) {
            logger.error(e, "Error resetting enqueued requests of schedulers %s", schedulerids);
        }
    }

    /**
     * Enabled tasks of the scheduler, with their properties.
     */
    @Override
    public List<TaskData> getScheduledTasks(Integer preferredcomponent) throws SchedulerException {
        return getTasks(SELECT_SCHEDULED_TASKS, preferredcomponent);
    }

    /**
     * Disabled or non-periodic tasks of the scheduler, with their properties.
     */
    @Override
    public List<TaskData> getNotScheduledTasks(Integer preferredcomponent) throws SchedulerException {
        return getTasks(SELECT_NOT_SCHEDULED_TASKS, preferredcomponent);
    }

    /**
     * Service tasks of the scheduler, disabled ones included, with their properties.
     */
    @Override
    public List<TaskData> getConfiguredServices(Integer componentid) throws SchedulerException {
        return getTasks(SELECT_CONFIGURED_SERVICES, componentid);
    }

    /**
     * Tasks of this scheduler left RUNNING or RECOVERING, i.e. interrupted by a stop of the scheduler.
     */
    @Override
    public List<TaskData> getRecoveryTasks() throws SchedulerException {
        return getTasks(SELECT_RECOVERY_TASKS, scheduler.getSchedulerid(), TaskStatus.RUNNING, TaskStatus.RECOVERING);
    }

    @Override
    public void disableTask(TaskData data) throws SchedulerException {
        if (data != null) {
            execute(UPDATE_TASK_ENABLED, 0, data.getTaskid());
        }
    }

    @Override
    public void enableTask(TaskData data) throws SchedulerException {
        execute(UPDATE_TASK_ENABLED, 1, data.getTaskid());
    }

    /**
     * Stores status, exit code, last execution and parent task (and the next execution when asked),
     * and by default copies status and exit code onto the task's current run.
     */
    @Override
    public void updateTaskStatus(TaskStatus data) throws SchedulerException {
        execute(UPSERT_TASK_STATUS, data.getTaskid(), tsOf(data), data.getStatus(), data.getExitcode(),
                data.getLastexects(), data.getTaskidparent());
        if (data.isToUpdateNextExec()) {
            updateTaskStatusNextexec(data);
        }
        if (data.isToUpdateTaskRun()) {
            execute(UPDATE_TASK_RUN_STATUS, data.getStatus(), data.getExitcode(), data.getTaskid());
        }
    }

    /**
     * Stores status, exit code and next execution; the parent task is left as stored.
     */
    @Override
    public void updateStatusAndNextExecution(TaskStatus data) throws SchedulerException {
        execute(UPSERT_STATUS_AND_NEXTEXEC, data.getTaskid(), tsOf(data), data.getStatus(), data.getExitcode(),
                data.getNextexects());
    }

    @Override
    public void updateTaskStatusStatus(TaskStatus data) throws SchedulerException {
        execute(UPSERT_TASK_STATUS_STATUS, data.getTaskid(), tsOf(data), data.getStatus());
    }

    @Override
    public void updateNextExecutionAndTaskidparent(TaskStatus data) throws SchedulerException {
        execute(UPDATE_NEXTEXEC_AND_TASKIDPARENT, data.getNextexects(), data.getTaskidparent(), data.getTaskid());
    }

    @Override
    public void updateTaskStatusTaskidparent(TaskStatus data) throws SchedulerException {
        execute(UPDATE_TASK_STATUS_TASKIDPARENT, data.getTaskidparent(), data.getTaskid());
    }

    @Override
    public void updateTaskStatusLastexec(TaskStatus data) throws SchedulerException {
        execute(UPDATE_TASK_STATUS_LASTEXEC, data.getLastexects(), data.getTaskid());
    }

    /**
     * Stores the next execution, and the status when one is set.
     */
    @Override
    public void updateTaskStatusNextexec(TaskStatus data) throws SchedulerException {
        execute(UPSERT_TASK_STATUS_NEXTEXEC, data.getTaskid(), tsOf(data), data.getStatus(), data.getNextexects());
    }

    /**
     * Same as {@link #updateTaskStatusNextexec(TaskStatus)}; limitDaysActive is not used.
     */
    @Override
    public void updateTaskStatusNextexec(TaskStatus data, boolean limitDaysActive) throws SchedulerException {
        updateTaskStatusNextexec(data);
    }

    @Override
    public void updateTaskStatusExitcode(TaskStatus data) throws SchedulerException {
        execute(UPDATE_TASK_STATUS_EXITCODE, data.getExitcode(), data.getTaskid());
    }

    /**
     * Loads the task, with its properties when recursive; null when there is no such task.
     */
    @Override
    public TaskData getTask(Integer ntask, boolean recursive) throws SchedulerException {
        try {
            ExtractedData ed = query(SELECT_TASK, ntask);
            if (rows(ed) == 0) {
                return null;
            }
            return toTaskData(ed, 0, recursive);
        } catch (QueryException e) {
            throw schedulerException(e);
        }
    }

    /**
     * Stores status and execution time of the request; a request without id is ignored.
     */
    @Override
    public void updateExecReqStatus(TaskExecReq data) throws SchedulerException {
        if (data.getTaskexecreqid() == null) {
            return;
        }
        execute(UPDATE_EXEC_REQ_STATUS, data.getStatus(), data.getExects(), data.getTaskexecreqid());
    }

    /**
     * Properties of the execution request with this id (TASK_EXEC_REQ_PROPS).
     */
    @Override
    public Properties getTaskExecProps(Integer taskid) throws SchedulerException {
        try {
            return toProperties(query(SELECT_EXEC_REQ_PROPS, taskid));
        } catch (QueryException e) {
            throw schedulerException(e);
        }
    }

    /**
     * Inserts the request and its properties with a new id from task_exec_req_seq, set back on the
     * object; status defaults to TODO and ts to now. The scheduler owning the task picks it up.
     */
    @Override
    public void insertTaskExecReq(TaskExecReq data) throws SchedulerException {
        if (data.getStatus() == null) {
            data.setStatus(NOT_PROCESSED_REQUEST);
        }
        if (data.getTs() == null) {
            data.setTs(new Date());
        }
        try {
            QueryManager qm = new QueryManager();
            qm.startTransaction();
            try {
                data.setTaskexecreqid((int) qm.readSequence(TASK_EXEC_REQ));
                qm.execute(INSERT_EXEC_REQ, params(data.getTaskexecreqid(), data.getTaskid(), data.getTs(),
                        data.getReqtype(), data.getExects(), data.getStatus(), data.getPosition(), data.getTaskpsetid()));
                if (data.getProps() != null) {
                    for (String name : data.getProps().stringPropertyNames()) {
                        qm.execute(INSERT_EXEC_REQ_PROP,
                                params(data.getTaskexecreqid(), name, data.getProps().getProperty(name)));
                    }
                }
                qm.commit();
            } catch (QueryException e) {
                qm.rollback();
                throw e;
            }
        } catch (QueryException e) {
            throw schedulerException(e);
        }
    }

    @Override
    public void submitTaskExecutionRequest(SchedulerCommand command) throws SchedulerException {
        insertTaskExecReq(command.getTaskExecReq());
    }

    /**
     * Writes an audit message with this scheduler as subcomponent; failures are only logged.
     */
    @Override
    public void audit(Integer level, String mess) {
        try {
            Integer schedulerid = scheduler.getSchedulerid();
            SchedulerUtils.getInstance().audit(schedulerid, SCHEDULERID_IDSTR + schedulerid, level, mess);
        } catch (Exception e) {
            logger.error(e, "Error writing audit %s: %s", level, mess);
        }
    }

    /**
     * Component of the scheduler that owns the task, null when unknown.
     */
    @Override
    public Integer getComponentId(Integer taskid) {
        try {
            ExtractedData ed = query(SELECT_COMPONENT_ID, taskid);
            if (rows(ed) > 0) {
                return toInteger(ed.getCell(0, "componentid"));
            }
        } catch (QueryException e) {
            logger.error(e, "Error loading component of task %s", taskid);
        }
        return null;
    }

    /**
     * No file repository behind this commander.
     */
    @Override
    public File getRepositoryFile(String name, String version, String ext, long seq) {
        return null;
    }

    /**
     * No file repository behind this commander.
     */
    @Override
    public File getRepositoryFile(String name, String version, String platform, String ext, long seq) {
        return null;
    }

    /**
     * No broadcast activities are kept by this commander.
     */
    @Override
    public List<String> getListOfBroadcastActivities(int topiclist, boolean taskNotifOnly) {
        return new ArrayList<>();
    }

    /**
     * No deployment files are kept by this commander.
     */
    @Override
    public List<String> getListOfDeploymentFiles() {
        return new ArrayList<>();
    }

    /**
     * Nothing to drop: the recovery state is the RECOVERING status in TASKSTATUS, which the task
     * run itself overwrites.
     */
    @Override
    public void removedRecoveredTask(Integer taskid) {
    }

    /**
     * Stores the run of a service (TASK_RUN and its properties); failures are only logged.
     */
    @Override
    public void insertTaskRunProperties(TaskRunMessage props) {
        try {
            SchedulerUtils.getInstance().insertServiceTaskRunEntry(Long.valueOf(props.getTaskId()),
                    props.getStartDate(), props.getExitStatus(), props.getStatus(), props.getSchedulerId(),
                    props.isRunningInSimulation(), props.getAuditStats(), props.getLogentries(),
                    props.getAdditionalPropertiesToSave(), props.getTaskexecreqid(), props.isSaveAuditStatistics());
        } catch (Exception e) {
            logger.error(e, "Error storing task run of task %s", props.getTaskId());
        }
    }

    /**
     * Stores the execution progress (0..1) of the task; failures are only logged.
     */
    @Override
    public void updateTaskExecPCT(Integer taskid, double progress) {
        try {
            execute(UPDATE_TASK_EXEC_PCT, progress, taskid);
        } catch (SchedulerException e) {
            logger.error(e, "Error storing execution progress of task %s", taskid);
        }
    }

    private List<TaskData> getTasks(String queryName, Object... values) throws SchedulerException {
        try {
            ExtractedData ed = query(queryName, values);
            List<TaskData> tasks = new ArrayList<>();
            for (int i = 0; i < rows(ed); i++) {
                tasks.add(toTaskData(ed, i, true));
            }
            return tasks;
        } catch (QueryException e) {
            throw schedulerException(e);
        }
    }

    /**
     * Builds a TaskData from a TASK row, with the defaults the scheduler relies on for missing
     * values; props are loaded when withProps, else left empty.
     */
    private TaskData toTaskData(ExtractedData ed, int row, boolean withProps) throws QueryException {
        TaskData task = new TaskData();
        task.setTaskid(toInteger(ed.getCell(row, "taskid")));
        task.setName((String) ed.getCell(row, "name"));
        task.setClassname((String) ed.getCell(row, "classname"));
        Integer tasktypeid = toInteger(ed.getCell(row, "tasktypeid"));
        task.setTaskTypeId(tasktypeid == null ? 0 : tasktypeid);
        task.setSchedulerid(toInteger(ed.getCell(row, "schedulerid")));
        Date startts = (Date) ed.getCell(row, "startts");
        task.setStartts(startts == null ? new Date(0) : startts);
        Date endts = (Date) ed.getCell(row, "endts");
        task.setEndts(endts == null ? new Date(FAR_FUTURE) : endts);
        Number period = (Number) ed.getCell(row, "period");
        task.setPeriod(period == null ? 0 : period.longValue());
        Integer enabled = toInteger(ed.getCell(row, "enabled"));
        task.setEnabled(enabled == null ? 0 : enabled);
        task.setTaskgroupid(toInteger(ed.getCell(row, "taskgroupid")));
        task.setSrcid(toInteger(ed.getCell(row, "srcid")));
        task.setIsService(Integer.valueOf(1).equals(toInteger(ed.getCell(row, "isservice"))));
        task.setProperties(withProps ? toProperties(query(SELECT_TASK_PROPS, task.getTaskid())) : new Properties());
        return task;
    }

    private static Properties toProperties(ExtractedData ed) {
        Properties props = new Properties();
        for (int i = 0; i < rows(ed); i++) {
            String value = (String) ed.getCell(i, "value");
            props.setProperty((String) ed.getCell(i, "name"), value == null ? "" : value);
        }
        return props;
    }

    private static ExtractedData query(String queryName, Object... values) throws QueryException {
        QueryManager qm = new QueryManager();
        qm.execute(queryName, params(values));
        return qm.getExtractedData();
    }

    private static void execute(String queryName, Object... values) throws SchedulerException {
        try {
            query(queryName, values);
        } catch (QueryException e) {
            throw schedulerException(e);
        }
    }

    private static QueryParameters params(Object... values) {
        QueryParameters qp = new QueryParameters();
        for (Object value : values) {
            qp.add(value);
        }
        return qp;
    }

    private static int rows(ExtractedData ed) {
        return ed == null ? 0 : ed.getLoadedRows();
    }

    private static Integer toInteger(Object value) {
        return value == null ? null : ((Number) value).intValue();
    }

    private static Date tsOf(TaskStatus data) {
        return data.getTs() == null ? new Date() : data.getTs();
    }

    private static SchedulerException schedulerException(Exception e) {
        SchedulerException se = new SchedulerException();
        se.initCause(e);
        se.add(e);
        return se;
    }
}
