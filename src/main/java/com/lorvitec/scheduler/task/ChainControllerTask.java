/*
 * Runs a configured list of child tasks as a chain, launching each list position on its own thread
 * and judging each child's exit code to set the chain's own exit code or stop it. configure reads
 * the id list, parallelism, error and timeout options, and in recovery mode it also reads the
 * saved running positions and next position. doExecution then walks the positions in order, gating
 * each launch through waitThreads. Each launched thread goes through executeChildTask, which runs
 * the child in this process by reflection when it belongs to the same scheduler instance, or
 * inserts a RUN request and suspends on a resume key when it does not. The running positions and
 * next position are saved as task properties as they change, so doRecovery can relaunch
 * interrupted positions before handing over to doExecution, and doKill reaches the children
 * through the shared collections the worker threads fill and empty.
 */
package com.lorvitec.scheduler.task;

import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.util.thread.MaxActiveThreadWaitTimeout;
import com.lorvitec.scheduler.SchedulerException;
import com.lorvitec.scheduler.data.TaskData;
import com.lorvitec.scheduler.data.TaskExecReq;
import com.lorvitec.scheduler.data.TaskStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main Scheduler Task container responsible for chaining other subtasks.
 */
public class ChainControllerTask extends AbstractTask {

    /**
     * Upper bound in milliseconds on the wait for a remote child, 43200000 ms being 12 hours;
     * remoteExecution lowers it to the chain's residual time when that is smaller.
     */
    private static final long RESUME_TIMEOUT = 43200000;

    /**
     * Property read as a long in milliseconds; the default -1 means no overall chain timeout, and
     * any other value makes waitThreads and remoteExecution use the residual time.
     */
    public static final String MAX_CHAINTIMEOUT = "chain.max.timeout";

    /**
     * When this or continueOnError is true, a chain timeout kills the running children and goes on
     * with the next position; the chain stops on timeout only when both are false, and this one
     * defaults to true.
     */
    public static final String CONTINUE_ON_TIMEOUT = "chain.continue.on.timeout";

    /**
     * Either a plain integer or a form containing N, which is scaled by the processor count: on 8
     * processors, "N" gives 8, "2*N" gives 16 and "0.5N" gives 4.
     */
    public static final String PARALLELISM = "parallelism";

    public static final int DEFAULT_PARALLELISM = 1;

    /**
     * Semicolon-separated child task ids, where the index of each id is its chain position.
     */
    public static final String TASKID_LIST = "taskid.list";

    public static final String CONTINUE_ON_ERROR = "continueOnError";

    public static final String DEFAULT_CONTINUE_ON_ERROR = Boolean.TRUE.toString();

    /**
     * Saved property holding the semicolon-joined positions now running, read back by configure in
     * recovery mode.
     */
    private static final String CURRENTLY_RUNNING_POSITIONS = "currently.running.positions";

    /**
     * Saved property holding the next position to launch, removed once doExecution has waited for
     * the launched positions.
     */
    private static final String NEXT_POSITION = "next.position";

    private String[] taskidList;

    private boolean continueOnError;

    private boolean continueOnTimeout;

    /**
     * Index into taskidList of the next position doExecution launches: 0 on a fresh run, restored
     * from NEXT_POSITION in recovery mode.
     */
    private int nextPosition;

    /** Numero di tasks che possono essere eseguiti in parallelo.	 */
    private int parallelism;

    /**
     * Milliseconds the whole chain may run, or -1 for no limit.
     */
    private long maxchainexecutiontimeout;

    /**
     * Holds the elapsed milliseconds since doExecution started, refreshed after each launch and on
     * timeout.
     */
    private long chaineffectivetimeout;

    /** Posizioni dei tasks chain in esecuzione. */
    private List<Integer> currentlyRunningList;

    /**
     * Set when a child fails with continueOnError off, or when a timeout stops the chain; launches
     * are checked against it, so positions already running go on but no new one starts.
     */
    boolean breakFlag = false;

    /**
     * Ids of remote children whose resume is being awaited, so doKill can send them KILL requests.
     */
    private List<Integer> remoteTaskidList;

    /**
     * Child task instances currently running in this process, which doKill cancels and kills.
     */
    private List<AbstractTask> localAbstractTaskList;

    /**
     * Worker thread sleeping in localExecution per child id while that child is already running
     * elsewhere, so doKill can interrupt the sleep.
     */
    private Map<Integer, Thread> locallyWaitingThreads;

    @Override
    public void configure() {
        String list = props.getProperty(TASKID_LIST);
        String continueOnErrorStr = props.getProperty(CONTINUE_ON_ERROR, DEFAULT_CONTINUE_ON_ERROR);
        if (list != null) {
            // Without this property taskidList stays null, and doExecution then only logs a
            // warning and returns.
            taskidList = list.split(";"); //$NON-NLS-1$
        }
        // Boolean.valueOf gives true only for a case-insensitive "true", so any other text turns
        // continueOnError off.
        this.continueOnError = Boolean.valueOf(continueOnErrorStr).booleanValue();
        nextPosition = 0;

        String parallelismProp = props.getProperty(PARALLELISM);

        if (StringTools.isEmpty(parallelismProp)) {
            parallelism = DEFAULT_PARALLELISM;
        } else {
            try {
                parallelismProp = parallelismProp.toUpperCase();
                // N and any * are stripped before the rest is read as a ratio: "1.5*N" becomes
                // "1.5", while "N" alone leaves an empty string and the ratio stays 1.
                if (parallelismProp.contains("N")) {
                    parallelismProp = parallelismProp.replaceAll("N", "");
                    parallelismProp = parallelismProp.replaceAll("\\*", "").trim();
                    float ratio = 1;
                    if (StringTools.notEmpty(parallelismProp)) {
                        ratio = Float.parseFloat(parallelismProp);
                    }
                    // The cast truncates, so 0.1N on 4 processors gives 0, which the check below
                    // turns into 1.
                    parallelism = (int) (Runtime.getRuntime().availableProcessors() * ratio);
                } else {
                    parallelism = Integer.parseInt(parallelismProp);
                }
                if (parallelism <= 0) {
                    parallelism = DEFAULT_PARALLELISM;
                }
            } catch (final NumberFormatException e) {
                logger.error(e, "Detected error in chain parallelism configuration. Using default parallelism: " + DEFAULT_PARALLELISM);
                parallelism = DEFAULT_PARALLELISM;
            }
        }

        logger.info("Using parallelism: " + parallelism);

        // Synchronized because every worker thread adds and removes its position concurrently.
        currentlyRunningList = Collections.synchronizedList(new ArrayList<Integer>(parallelism));

        maxchainexecutiontimeout = parseLongProperty(props, MAX_CHAINTIMEOUT, -1);
        chaineffectivetimeout = 0;

        final String continueOnTimeoutStr = props.getProperty(CONTINUE_ON_TIMEOUT, Boolean.TRUE.toString());

        continueOnTimeout = Boolean.valueOf(continueOnTimeoutStr).booleanValue();

        // On a restart after a crash, the saved running positions are reloaded for doRecovery, and
        // nextPosition resumes where the saved chain left off instead of at 0.
        if (recoveryMode) {
            String currentlyRunningPositionsStr = props.getProperty(CURRENTLY_RUNNING_POSITIONS);
            if (currentlyRunningPositionsStr != null) {
                String[] tmp = currentlyRunningPositionsStr.split(";"); //$NON-NLS-1$
                for (String element : tmp) {
                    currentlyRunningList.add(new Integer(element));
                }
            }
            nextPosition = parseIntProperty(props, NEXT_POSITION, 0);
        }
    }

    /**
     * Restituisce il timeout residuo a disposizione della catena.
     * @return timeout residuo in millisecondi, -1 se non ha timeout o se è esaurito
     */
    public long getResidualWaitTimeout() {
        // With a 60000 ms limit and 45000 ms elapsed this gives 15000; at 70000 ms elapsed it
        // gives -10000, which becomes -1.
        long ret = maxchainexecutiontimeout - chaineffectivetimeout;
        if (ret < 0L) {
            ret = -1L;
        }
        return ret;
    }

    /**
     * Il tempo di esecuzione della catena viene valorizzato in diversi momenti
     * dell'esecuzione della catena tutte le volte che viene calcolato l'effettivo
     * tempo di esecuzione della catena
     * @param startdate
     */
    public void addChainExecutionTime(long startdate) {
        // Each call sets the full time since startdate, so repeated calls do not add it up.
        chaineffectivetimeout = (System.currentTimeMillis() - startdate);
    }

    @Override
    public void doExecution() throws Exception {
        if (taskidList == null || taskidList.length == 0) {
            logger.warn("There are no tasks to execute. Please check chain " + taskid + " configuration.");
            return;
        }

        logger.info("Starting execution using parallelism: " + parallelism);

        // These are rebuilt on every call, including the call doRecovery makes at its end.
        initActiveThreadsManager();
        localAbstractTaskList = Collections.synchronizedList(new ArrayList<AbstractTask>());
        remoteTaskidList = Collections.synchronizedList(new ArrayList<Integer>());
        locallyWaitingThreads = Collections.synchronizedMap(new HashMap<Integer, Thread>());

        final long startdate = System.currentTimeMillis();
        while (nextPosition < taskidList.length) {
            // Waits before each launch; together with incActiveThreads in executePosition and
            // notifyThreadExecutionEnd in each thread, this limits how many positions run at once.
            waitThreads(parallelism, startdate);

            // Checked after the wait, so a failure or kill signalled by a child that finished
            // during the wait stops further launches.
            if (breakFlag || killed) {
                break;
            }

            executePosition(nextPosition);
            nextPosition++;
            if (logger.isDebugEnabled()) {
                // position is the inherited field identifying this chain's own place, not
                // nextPosition; it is the key under which the chain's properties are saved.
                logger.debug("save props - doExecution NEXT_POSITION - task position: " + position);
            }
            // Saved after each launch, so a recovery never relaunches a position that already
            // started; that position comes back through CURRENTLY_RUNNING_POSITIONS instead.
            saveCurrentProperty(NEXT_POSITION, String.valueOf(nextPosition), position);
            addChainExecutionTime(startdate);
        }

        // Waits with a count of 1 for the positions still running, before the saved next position
        // is cleared.
        waitThreads(1, startdate);

        removeCurrentProperty(NEXT_POSITION, position);

        // A killed chain ends by throwing, even if all positions had finished.
        if (killed) {
            throw new InterruptedException();
        }
    }

    /**
     * Attende il numero di threads specificati
     * @param parallelism Numero di threads da attendere per lo sblocco del metodo
     * @throws InterruptedException
     */
    private void waitThreads(int parallelism, long startdate) throws InterruptedException {
        try {
            // -1 is the unlimited setting, so only then is the untimed wait used; any other limit
            // passes the residual time.
            if (maxchainexecutiontimeout == -1) {
                waitActiveThreads(parallelism);
            } else {
                waitActiveThreads(parallelism, getResidualWaitTimeout());
            }
        } catch (MaxActiveThreadWaitTimeout e) {
            // When the chain continues after a timeout, this returns normally and the caller goes
            // on to its next launch.
            chainTimeoutActions(startdate);
        }
    }

    /**
     * Esegue le azioni previste con l'esecuzione della catena in timeout
     *
     * @param startdate
     * @throws InterruptedException
     */
    private void chainTimeoutActions(long startdate) throws InterruptedException {
        // Refreshes the elapsed time so the warning reports the real duration.
        addChainExecutionTime(startdate);
        logger.putProperty("taskName", getTaskName());
        if (schedulerid != null) {
            logger.putProperty("schedulerid", new BigDecimal(schedulerid.intValue()));
        } else {
            logger.removeProperty("schedulerid");
        }
        logger.warn("Maximum execution timeout reached for chain %s [%s sec]", taskid, (chaineffectivetimeout / 1000));
        if (continueOnTimeout || continueOnError) {
            logger.warn("Killing currently running tasks and continue with next position.");
            // false leaves the chain's own worker thread, which is the one inside waitThreads
            // here, uninterrupted, so the loop can go on after the children are killed.
            doKill(false);
        } else {
            breakFlag = true;
            logger.error(ErrorCode.TASK_EXECUTION_TOO_LONG_FAILURE,
                "Chain will be stopped due to maximum execution timeout");
            // Thrown out of waitThreads, and out of doExecution, after breakFlag is set.
            throw new InterruptedException();
        }
    }

    /**
     * Recupera una catena interrotta rieseguendo i tasks che erano in esecuzione quando la
     * catena è stata bloccata. Quindi completa l'esecuzione della catena.
     */
    @Override
    public void doRecovery() throws Exception {
        logger.putProperty("taskName", getTaskName());
        if (schedulerid != null) {
            logger.putProperty("schedulerid", new BigDecimal(schedulerid.intValue()));
        } else {
            logger.removeProperty("schedulerid");
        }
        initActiveThreadsManager();
        localAbstractTaskList = Collections.synchronizedList(new ArrayList<AbstractTask>());
        remoteTaskidList = Collections.synchronizedList(new ArrayList<Integer>());
        locallyWaitingThreads = Collections.synchronizedMap(new HashMap<Integer, Thread>());

        // recoveryMode is still true here, so executeChildTask neither adds to nor removes from
        // currentlyRunningList, and the index loop below sees a stable list.
        if (currentlyRunningList.size() > 0) { // si devono riavviare i task in
            // esecuzione
            logger.info("Chain: Recovery phase. Trying to recover previously running chain positions " + currentlyRunningList);
            for (int i = 0; i < currentlyRunningList.size(); i++) {
                // Uses the untimed wait, so the chain timeout does not apply during this phase.
                waitActiveThreads(parallelism);
                if (breakFlag || killed) {
                    break;
                }
                Integer positionObj = currentlyRunningList.get(i);
                final int pos = positionObj.intValue();
                executePosition(pos);
            }
            // Waits for every relaunched position before normal execution resumes.
            waitActiveThreads();
            logger.info("Chain: recovery phase terminated for positions " + currentlyRunningList + ". Starting normal task execution.");
        }
        // Cleared before doExecution, so later positions are tracked, saved and sent fresh RUN
        // requests as on a normal run.
        recoveryMode = false;
        taskStatus.setTs(new Date());
        taskStatus.setExitcode("OK");
        taskStatus.setStatus("RUNNING");
        try {
            scheduler.getCommander().updateTaskStatus(taskStatus);
        } catch (SchedulerException e) {
            logger.error(e, "Failed to update task status during recovery");
        }
        // Continues from the nextPosition that configure restored.
        doExecution();
    }

    private void executePosition(int pos) {
        // The count is raised before the thread starts, so the next waitThreads already sees it
        // even if the thread has not yet run.
        incActiveThreads();
        InnerThread t = new InnerThread(pos);
        t.start();
    }

    /**
     * Runs one chain position; it catches every exception so a failing child cannot end the chain,
     * and it always signals its end.
     */
    class InnerThread extends Thread {

        static final String CHAIN_POS = "chainPos-";

        private int position;

        public InnerThread(int position) {
            // Yields thread names such as "[12] chainPos-3".
            super("[" + taskid + "] " + CHAIN_POS + position);
            this.position = position;
        }

        @Override
        public void run() {
            try {
                executeChildTask(position);
            } catch (final Exception e) {
                logger.error(e, "Exception caught while executing local child task [position=%s]", position);
            } finally {
                notifyThreadExecutionEnd();
            }
        }
    }

    /**
     * Esegue il task relativo alla posizione fornita.
     *
     * Le operazioni vengono svolte sul taskid del task identificato con il
     * position fornito. L'esecuzione viene svolta in locale attraverso la
     * chiamata Java oppure gestita a distanza attraverso una richiesta di
     * esecuzione.
     *
     * @param position
     * @throws Exception
     */
    private final void executeChildTask(int position) throws Exception {
        // Boxed so that remove in the finally block calls List.remove(Object) and removes this
        // position, not the element at that index.
        final Integer positionObj = position;

        // salva sulle proprieta' del task corrente che si sta eseguendo
        // questa sottotask in esecuziome
        if (!recoveryMode) {
            currentlyRunningList.add(positionObj);
            logger.debug("save props - saveCurrentlyRunning executeChildTask - task position: " + this.position);
            saveCurrentlyRunning(currentlyRunningList, this.position);
        }

        try {
            // The parameter position is the chain slot, while this.position below is the chain's
            // own position used as the property key.
            final String taskidChildStr = taskidList[position];
            // A non-numeric id throws here; the finally block still clears the position, and
            // InnerThread logs the exception.
            final Integer taskidChild = new Integer(taskidChildStr);

            final TaskData task = getTask(taskidChild);

            StringBuilder log = new StringBuilder();
            log.append("position=").append(position).append(" - taskid=").append(taskidChild);
            if (task != null) {
                log.append(" - task=").append(task.getLabel());
            }
            logger.info(log.toString());

            // A child belonging to a different scheduler instance than this chain is run remotely.
            final boolean remoteExecution = task.getSchedulerid().compareTo(schedulerid) != 0;

            TaskStatus.ExecutionProgres execProgres = null;
            // pausa la catena di tasks in attesa che si sblocchi fornendo la resume key, solo se
            // l'esecuzione remota ritorna false (cioè non scaduta) posso proseguire normalmente
            if (remoteExecution) {
                boolean suspendForTimeOut = remoteExecution(task, position);
                // true means the resume key was not received within the wait, so the chain only
                // records a warning and does not read the child's outcome.
                if (suspendForTimeOut) {
                    // Se e' in timeout setta exitcode
                    updateExitcode("WARNING");
                } else {
                    ResumeStatus resumeStatus = getSuspendKeyStatus(String.valueOf(position));
                    if (resumeStatus != null) {
                        execProgres = resumeStatus.getExecutionProgres();
                    }
                }
            } else {
                execProgres = localExecution(task, position);
            }

            // Se il ritorno del task e' stato uno skip salto la parte di valutazione del suo exitcode
            if (execProgres != null && (TaskStatus.ExecutionProgres.SKIPPED_ALREADY_RUNNING == execProgres
                    || TaskStatus.ExecutionProgres.SKIPPED_BY_MASK_VALIDATION == execProgres)) {
                // The finally block still runs, so the position is cleared from the saved list.
                return;
            }

            final TaskStatus ts = getTaskStatus(taskidChild);
            if (ts != null) {
                logger.putProperty("taskName", getTaskName());
                if (schedulerid != null) {
                    logger.putProperty("schedulerid", new BigDecimal(schedulerid.intValue()));
                } else {
                    logger.removeProperty("schedulerid");
                }
                // Exit code mapping: FAILED or ERROR stop the chain only with continueOnError off
                // (chain exit FAILED), otherwise the chain exit becomes ERROR; any other code
                // except OK becomes WARNING.
                if ("FAILED".equals(ts.getExitcode()) || "ERROR".equals(ts.getExitcode())) {
                    logger.warn("%s terminated with exit status %s", task.getLabel(), ts.getExitcode());
                    if (!continueOnError) {
                        logger.error(
                            ErrorCode.TASK_CHAIN_FAILURE,
                            "Chain will be stopped due to failure of task %s [ taskid = %s schedulerid = %s ]",
                            task.getName(), task.getTaskid(), task.getSchedulerid());
                        updateExitcode("FAILED");
                        this.breakFlag = true;
                    } else {
                        updateExitcode("ERROR");
                    }
                } else if (!"OK".equals(ts.getExitcode())) {
                    logger.warn("%s terminated with exit status %s", task.getLabel(), ts.getExitcode());
                    updateExitcode("WARNING");
                } else {
                    logger.info("%s terminated with exit status %s", task.getLabel(), ts.getExitcode());
                }
            } else {
                logger.debug("Task status is not available. Skip task status check and go to next step.");
            }
        } finally {
            // Skipped in recovery mode to match the add at the top; saving again after the removal
            // keeps the stored list in step, e.g. "0;1" becomes "1" when position 0 ends.
            if (!recoveryMode) {
                currentlyRunningList.remove(positionObj);
                saveCurrentlyRunning(currentlyRunningList, this.position);
            }
        }
    }

    /**
     * Esegue il task identificato dalla taskid a distanza.
     *
     * @param task
     * @param position
     * @throws Exception
     */
    private final boolean remoteExecution(TaskData task, int position) throws Exception {
        boolean suspendCauseTimeOut = false;
        logger.info(task.getLabel() + " is configured for execution on scheduler instance #" + task.getSchedulerid());
        String resumeKey = String.valueOf(position);
        Integer childtaskid = task.getTaskid();
        // In recovery the RUN request is taken as already inserted before the restart, so only the
        // wait on the resume key is repeated.
        if (recoveryMode) {
            logger.info("ChainControllerTask.remoteExecution: recovery mode is set; waiting for resume command...");
        } else {
            TaskExecReq ter = new TaskExecReq();
            ter.setTaskid(childtaskid);
            ter.setTs(new Date());
            ter.setPosition(position);
            ter.setReqtype("RUN");
            ter.setStatus("TODO");
            // These properties tell the remote side which chain to resume and with which key, the
            // key being the chain position as text.
            ter.setProperty("finally.resume.task", String.valueOf(taskid));
            ter.setProperty("parent.task", String.valueOf(taskid));
            ter.setProperty("resume.key", resumeKey);
            scheduler.getCommander().insertTaskExecReq(ter);
        }
        // Registered only for the duration of the suspend, so doKill sends KILL only to children
        // still awaited.
        remoteTaskidList.add(childtaskid);

        long remotetimeout = RESUME_TIMEOUT;
        // With a chain limit, the wait is the residual time capped at RESUME_TIMEOUT: a residual
        // of 5000 gives 5000, one of 50000000 gives 43200000.
        if (maxchainexecutiontimeout > -1) {
            remotetimeout = getResidualWaitTimeout();
            if (remotetimeout > RESUME_TIMEOUT) {
                remotetimeout = RESUME_TIMEOUT;
            }
        }
        suspendCauseTimeOut = this.suspend(resumeKey, remotetimeout);
        remoteTaskidList.remove(childtaskid);
        return suspendCauseTimeOut;
    }

    /**
     * Esegue un task selezionato dalla lista dei task passati in input
     *
     * @param task
     * @param position
     * @return
     * @throws Exception
     */
    private TaskStatus.ExecutionProgres localExecution(TaskData task, int position) throws Exception {
        TaskStatus.ExecutionProgres execP = null;
        final Integer taskidChild = task.getTaskid();
        TaskStatus ts = getTaskStatus(taskidChild);
        // Polls every 60 seconds until the child is no longer RUNNING elsewhere; killing the chain
        // or being in recovery mode skips the wait.
        while (!killed && !recoveryMode && "RUNNING".equals(ts.getStatus())) { // attende che il task
            // non sia piu' in esecuzione
            long timeout = 60;
            logger.info(task.getLabel() + " is already running! Next check in " + timeout + " seconds");
            // Registered so doKill can interrupt this sleep.
            if (!locallyWaitingThreads.containsKey(taskidChild)) {
                locallyWaitingThreads.put(taskidChild, Thread.currentThread());
            }
            try {
                Thread.sleep(timeout * 1000);
            } catch (final Exception e) {
                // An interruption without a kill just leads to another status check.
                if (killed) {
                    scheduler.notifyExecutionEnd(taskidChild, null);
                    return TaskStatus.ExecutionProgres.SKIPPED_ALREADY_RUNNING;
                }
            }
            ts = getTaskStatus(taskidChild);
        }
        if (locallyWaitingThreads.containsKey(taskidChild)) {
            locallyWaitingThreads.remove(taskidChild);
        }
        // Marks the child as WAITING under this chain before the instance is created.
        ts.setTaskidparent(taskid.intValue());
        Date now = new Date();
        ts.setNextexects(now);
        ts.setStatus("WAITING");
        scheduler.getCommander().updateStatusAndNextExecution(ts);

        logger.info("Running task: " + task.getLabel());
        // The child class must have a no-argument constructor and extend AbstractTask.
        final AbstractTask at = (AbstractTask) Class.forName(task.getClassname()).newInstance();
        at.setChainMode(true);
        // Points the child at this position's thread, so killing the child interrupts this thread.
        at.workerThread = Thread.currentThread();
        at.setPosition(position);
        at.setSchedulerid(schedulerid);
        at.setScheduler(scheduler);
        at.setRecoveryMode(recoveryMode);
        at.setTaskid(taskidChild);
        at.setTaskStatus(ts);
        at.setTimer(timer);
        try {
            // A bad taskexecreqid or taskpsetid is only logged, and the child still runs without
            // it.
            if (task.getProperties() != null && !StringTools.isEmpty(task.getProperties().getProperty("taskexecreqid"))) {
                final String tepIdString = task.getProperties().getProperty("taskexecreqid");
                final Integer terId = Integer.parseInt(tepIdString);
                at.setTaskexecreqid(terId);
            }
        } catch (final Exception e) {
            logger.error(e, "Cannot set task execreqid for task " + taskid);
        }
        try {
            if (task.getProperties() != null && !StringTools.isEmpty(task.getProperties().getProperty("taskpsetid"))) {
                final String tapsetIdString = task.getProperties().getProperty("taskpsetid");
                final Integer tpId = Integer.parseInt(tapsetIdString);
                at.setTaskPsetId(tpId);
                at.setRequestedTaskPsetId(tpId);
            }
        } catch (final Exception e) {
            logger.error(e, "Cannot set task paset id for task " + taskid);
        }
        at.init(task.getProperties(), position);

        boolean added = true;
        if (scheduler != null) {
            added = scheduler.addAbstractTask(taskidChild, at, new Date());
        }
        // addAbstractTask reported the id as already present, so the finally block will not remove
        // that other registration.
        if (!added) {
            logger.info("Task '%s' (id: %s) seems to be already scheduled, this means that it will also be executed outside this task chain.",
                task.getLabel(), task.getTaskid());
        }

        // Listed while running so doKill can reach it.
        this.localAbstractTaskList.add(at);
        try {
            // synchronousRun spesifica la posizione del task
            return at.synchronousRun(position);
        } catch (InterruptedException e) {
            logger.debug("Task '%s' (id: %s) interrupted.", task.getLabel(), task.getTaskid());
            execP = TaskStatus.ExecutionProgres.KILLED;
        } finally {
            logger.setSubcomponent("taskid", String.valueOf(taskid));
            this.localAbstractTaskList.remove(at);
            if (scheduler != null && added) {
                scheduler.removeAbstractTask(taskidChild);
            }
            ts = getTaskStatus(taskidChild);
            // Only a child still marked RUNNING is moved to ENDED; any other status written by its
            // own run is kept.
            if ("RUNNING".equals(ts.getStatus())) {
                ts.setStatus("ENDED");
            }
            ts.setNextexects((Date) null);
            ts.setTaskidparent(taskid.intValue());
            scheduler.getCommander().updateStatusAndNextExecution(ts);
            try {
                at.cancel();
            } catch (final Exception e) {
                logger.debug("[ChainController] Nothing to do - thread has been deleted");
                logger.debug(e);
            }
            // A normal return from synchronousRun keeps its value, since that value is fixed
            // before this finally block runs.
            execP = TaskStatus.ExecutionProgres.COMPLETED_WITH_ERROR;
        }
        // Reached only when synchronousRun threw InterruptedException; other exceptions propagate
        // once the finally block has run.
        return execP;
    }

    /**
     * Restituisce lo stato di un task
     * @param taskid
     * @return
     */
    private TaskStatus getTaskStatus(Integer taskid) {
        return scheduler.getCommander().getTaskStatus(taskid);
    }

    /**
     * Restituisce un task
     * @param taskid
     * @return
     * @throws SchedulerException
     */
    private TaskData getTask(Integer taskid) throws SchedulerException {
        return scheduler.getCommander().getTask(taskid, true);
    }

    /**
     * Salva sulle proprieta' del task le posizioni in esecuzione.
     * Così il service in caso di crash può recuperare le catene interrotte.
     * @param list
     */
    private synchronized void saveCurrentlyRunning(List<Integer> list, int position) {
        // Synchronized because several worker threads save at once; the semicolon matches the
        // split in configure.
        String s = StringTools.join(list, ";"); //$NON-NLS-1$
        saveCurrentProperty(CURRENTLY_RUNNING_POSITIONS, s, position);
    }

    @Override
    public void doKill() {
        // The plain kill also interrupts the chain's own worker thread, unlike the timeout path.
        doKill(true);
    }

    /**
     * Interrompe i task al di sotto di questa catena e invia un KILL ai task remoti.
     *
     * @param interruptWorkerThread se vero interrompe anche il thread di lavoro della catena
     */
    public void doKill(boolean interruptWorkerThread) {
        try {
            if (this.localAbstractTaskList != null) {
                // Copies to an array first, because children remove themselves from the list while
                // this loop runs.
                AbstractTask[] atArr = this.localAbstractTaskList.toArray(new AbstractTask[] {});
                if (atArr != null) {
                    ArrayList<Integer> tidlist = new ArrayList<Integer>();
                    for (AbstractTask at : atArr) {
                        if (at != null) {
                            tidlist.add(at.getTaskid());
                            try {
                                // A failure on one child is logged and the loop goes on with the
                                // next one.
                                at.cancel();
                                at.kill();
                            } catch (final Exception e) {
                                logger.info(e);
                            }
                        }
                    }

                    logger.warn("Killing local child tasks " + tidlist.toString());
                }
            }
            if (this.remoteTaskidList != null) {
                Integer[] idArr = this.remoteTaskidList.toArray(new Integer[] {});
                logger.warn("Killing remote child tasks " + remoteTaskidList.toString());
                for (Integer id : idArr) {
                    if (id != null) {
                        try {
                            // KILL requests carry only the child id, with no position or resume
                            // key.
                            TaskExecReq ter = new TaskExecReq();
                            ter.setTaskid(id);
                            ter.setTs(new Date());
                            ter.setReqtype("KILL");
                            ter.setStatus("TODO");
                            scheduler.getCommander().insertTaskExecReq(ter);
                        } catch (SchedulerException e) {
                            logger.error(e,
                                "Exception caught while trying to send %s command to remote tasks [taskid:%s]",
                                "KILL", id);
                        }
                    }
                }
            }
            if (this.locallyWaitingThreads != null) {
                ArrayList<Integer> tidlist = new ArrayList<Integer>();
                for (Integer id : locallyWaitingThreads.keySet().toArray(new Integer[] {})) {
                    Thread it = locallyWaitingThreads.get(id);
                    // Interrupts only threads not already interrupted, waking them from the
                    // 60-second sleep in localExecution, which then returns once it sees the chain
                    // is killed.
                    if (it != null && !it.isInterrupted()) {
                        try {
                            it.interrupt();
                        } catch (final Exception e) {
                            logger.debug(e);
                        }
                        tidlist.add(id);
                    }
                }

                if (tidlist.size() > 0) {
                    logger.info("Killing locally waiting threads " + tidlist.toString());
                }
            }
        } catch (Exception e) {
            logger.error(e, "Exception caught while trying to kill child tasks");
        }
        // interrompe se stessa
        if (workerThread != null && interruptWorkerThread) {
            workerThread.interrupt();

        }
    }
}
