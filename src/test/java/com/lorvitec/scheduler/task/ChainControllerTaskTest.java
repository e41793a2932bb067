package com.lorvitec.scheduler.task;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chains started by RUN requests on the running scheduler: remote children through RESUME, local ones in process. */
public class ChainControllerTaskTest {

    private static final String CHAIN = "com.lorvitec.scheduler.task.ChainControllerTask";
    private static final String TESTER = "com.lorvitec.scheduler.task.TesterTask";
    /** A scheduler that no process polls: the test plays it. */
    private static final int OTHER_SCHEDULER = 16;

    @BeforeAll
    static void start() throws Exception {
        startScheduler();
    }

    @AfterAll
    static void clean() throws Exception {
        deleteTasks(15100, 15199);
    }

    /** Time of the first log line of this type, as millis; Long.MAX_VALUE when there is none. */
    private static long logTime(int taskid, String type) throws Exception {
        Object ts = value("SELECT min(ts) FROM task_log WHERE taskid=? AND type=?", taskid, type);
        return ts == null ? Long.MAX_VALUE : ((java.util.Date) ts).getTime();
    }

    /**
     * The chain sends a RUN request for its child of another scheduler and suspends. The test plays
     * that scheduler: it hands the child over to the polling scheduler, which runs the request; the
     * child's end sends the RESUME (finally.resume.task, resume.key) that wakes the chain.
     */
    @Test
    void remoteChildResumesTheChain() throws Exception {
        if (value("SELECT 1 FROM scheduler WHERE schedulerid=?", OTHER_SCHEDULER) == null) {
            sql("INSERT INTO scheduler(schedulerid,componentid) VALUES (?,2)", OTHER_SCHEDULER);
        }
        createTask(15101, TESTER, "error", "true");
        sql("UPDATE task SET schedulerid=? WHERE taskid=15101", OTHER_SCHEDULER);
        createTask(15100, CHAIN, "taskid.list", "15101");
        request(15100, "RUN");

        waitFor("the chain's request for its child", 20000,
                () -> value("SELECT 1 FROM task_exec_req WHERE taskid=15101 AND reqtype='RUN'") != null);
        Map<String, Object> run = rows("SELECT taskexecreqid, status FROM task_exec_req WHERE taskid=15101").get(0);
        assertEquals("TODO", run.get("status"));
        assertEquals("15100", value("SELECT value FROM task_exec_req_props WHERE taskexecreqid=? AND name='finally.resume.task'",
                run.get("taskexecreqid")));
        Thread.sleep(1500);
        assertEquals("RUNNING", taskStatus(15100), "the chain waits for its child");

        sql("UPDATE task SET schedulerid=? WHERE taskid=15101", schedulerId());
        // the commander stores the RESUME request's status after the chain has been woken
        waitFor("the chain to end", 30000, () -> "ENDED".equals(taskStatus(15100))
                && value("SELECT 1 FROM task_exec_req WHERE taskid=15100 AND reqtype='RESUME' AND exects IS NOT NULL") != null);

        assertEquals("ERROR", value("SELECT exitcode FROM taskstatus WHERE taskid=15101"));
        assertEquals("ERROR", value("SELECT exitcode FROM taskstatus WHERE taskid=15100"));
        Map<String, Object> resume = rows("SELECT taskexecreqid, status FROM task_exec_req WHERE taskid=15100 AND reqtype='RESUME'").get(0);
        assertEquals("DONE", resume.get("status"));
        assertEquals("0", value("SELECT value FROM task_exec_req_props WHERE taskexecreqid=? AND name='resume.key'",
                resume.get("taskexecreqid")));
    }

    /**
     * Four chains at once: two children in parallel; two in order, where the failing first one makes
     * the chain ERROR and the second still runs; the same with continueOnError=false, where the chain
     * FAILS and stops; and a chain.max.timeout that kills the running child.
     */
    @Test
    void localChildren() throws Exception {
        createTask(15111, TESTER);
        createTask(15112, TESTER);
        createTask(15110, CHAIN, "taskid.list", "15111;15112", "parallelism", "2");
        createTask(15121, TESTER, "error", "true");
        createTask(15122, TESTER);
        createTask(15120, CHAIN, "taskid.list", "15121;15122");
        createTask(15131, TESTER, "error", "true");
        createTask(15132, TESTER);
        createTask(15130, CHAIN, "taskid.list", "15131;15132", "continueOnError", "false");
        createTask(15141, TESTER);
        createTask(15140, CHAIN, "taskid.list", "15141", "chain.max.timeout", "2000");
        for (int chain : new int[] {15110, 15120, 15130, 15140}) {
            request(chain, "RUN");
        }
        waitFor("the chains to end", 40000, () -> value("SELECT count(*) FROM taskstatus WHERE status='ENDED'"
                + " AND taskid IN (15110,15120,15130,15140)").toString().equals("4"));

        assertTrue(logTime(15112, "START") < logTime(15111, "STOP"), "parallel children overlap");
        assertEquals("OK", value("SELECT exitcode FROM taskstatus WHERE taskid=15110"));

        assertTrue(logTime(15122, "START") > logTime(15121, "STOP"), "children run in order");
        assertEquals("ERROR", value("SELECT exitcode FROM taskstatus WHERE taskid=15120"));

        assertEquals("FAILED", value("SELECT exitcode FROM taskstatus WHERE taskid=15130"));
        assertNull(value("SELECT 1 FROM task_log WHERE taskid=15132"), "the chain stops after the failure");

        assertEquals("KILLED", taskStatus(15141));
        assertTrue(logTime(15140, "STOP") - logTime(15140, "START") < 4500, "the timeout ends the chain early");
    }

    /** The chain's used time is the time since its start, however often it is taken. */
    @Test
    void executionTimeIsNotAddedUp() {
        ChainControllerTask chain = new ChainControllerTask();
        chain.props = new java.util.Properties();
        chain.props.setProperty(ChainControllerTask.MAX_CHAINTIMEOUT, "60000");
        chain.configure();
        long start = System.currentTimeMillis() - 20000;
        chain.addChainExecutionTime(start);
        chain.addChainExecutionTime(start);
        long residual = chain.getResidualWaitTimeout();
        assertTrue(residual > 30000 && residual <= 40000, "residual " + residual);
    }
}
