package com.lorvitec.scheduler.task;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The life cycle of a task run started by a RUN request on the running scheduler. */
public class AbstractTaskTest {

    private static final String TESTER = "com.lorvitec.scheduler.task.TesterTask";
    private static final String PROGRESS = "com.lorvitec.scheduler.task.ProgressTestTask";

    @BeforeAll
    static void start() throws Exception {
        startScheduler();
    }

    @AfterAll
    static void clean() throws Exception {
        deleteTasks(15200, 15299);
    }

    private static int count(String sql, Object... params) throws Exception {
        return num(value(sql, params));
    }

    /**
     * ERROR and WARNING lines give the exit codes ERROR and WARNING; an exception (here a bad
     * pre.action.number, or a null pointer in the task's own execution) gives ABORTED/FAILED. The end of the run fills TASK_RUN and its properties,
     * and a run with errors raises the alert and writes audit 404.
     */
    @Test
    void exitCodesAndRunPostProcessing() throws Exception {
        createTask(15210, TESTER, "error", "true");
        createTask(15211, TESTER, "warning", "true");
        createTask(15212, TESTER, "pre.action.number", "x");
        createTask(15213, TESTER, "nullpointer", "true");
        java.sql.Timestamp since = new java.sql.Timestamp(System.currentTimeMillis());
        try (LogCapture alerts = new LogCapture("com.lorvitec.scheduler.util.SchedulerUtils")) {
            for (int t = 15210; t <= 15213; t++) {
                request(t, "RUN");
            }
            waitFor("the runs to end", 30000, () -> count("SELECT count(*) FROM task_run WHERE taskid BETWEEN 15210 AND 15213"
                    + " AND lastlogid IS NOT NULL") == 4);

            assertEquals(Map.of("status", "ENDED", "exitcode", "ERROR"), rows("SELECT status, exitcode FROM taskstatus WHERE taskid=15210").get(0));
            assertEquals(Map.of("status", "ENDED", "exitcode", "WARNING"), rows("SELECT status, exitcode FROM taskstatus WHERE taskid=15211").get(0));
            assertEquals(Map.of("status", "ABORTED", "exitcode", "FAILED"), rows("SELECT status, exitcode FROM taskstatus WHERE taskid=15212").get(0));
            assertEquals(Map.of("status", "ABORTED", "exitcode", "FAILED"), rows("SELECT status, exitcode FROM taskstatus WHERE taskid=15213").get(0));
            assertEquals(Map.of("status", "ENDED", "exitcode", "ERROR"), rows("SELECT status, exitcode FROM task_run WHERE taskid=15210").get(0));
            assertEquals(Map.of("status", "ABORTED", "exitcode", "FAILED"), rows("SELECT status, exitcode FROM task_run WHERE taskid=15212").get(0));

            String props = "SELECT p.value FROM task_run_props p JOIN task_run r ON r.taskrunid=p.taskrunid WHERE r.taskid=? AND p.name=?";
            assertEquals("1", value(props, 15210, "error.count"));
            assertEquals("1", value(props, 15211, "warning.count"));
            assertEquals(String.valueOf(schedulerId()), value(props, 15210, "run.on.scheduler"));
            assertNotNull(value(props, 15212, "fail.count"));

            assertTrue(alerts.contains("ALERT Task test task 15210 [ taskid = 15210 schedulerid = " + schedulerId() + "] completed with 1 errors"));
            assertEquals(1, count("SELECT count(*) FROM audit_msg WHERE auditactionid=404 AND message LIKE 'Task 15210 [%' AND ts>=?", since));
            assertFalse(alerts.contains("taskid = 15211 "), "no alert for warnings");
            assertEquals(0, count("SELECT count(*) FROM audit_msg WHERE auditactionid=404 AND message LIKE 'Task 15211 [%' AND ts>=?", since));
        }
    }

    /** A failing task with retry.after runs once more after that many seconds, and only once. */
    @Test
    void retryRunsAFailedTaskOnceMore() throws Exception {
        createTask(15200, TESTER, "pre.action.number", "x", "retry.after", "1");
        // Periodic and enabled, with no normal run before endts: after the retry the task is disabled.
        sql("UPDATE task SET enabled=1, period=86400000, startts=now()-interval '1 hour', endts=now()+interval '1 minute'"
                + " WHERE taskid=15200");
        try (LogCapture log = new LogCapture("com.lorvitec.scheduler.Scheduler")) {
            request(15200, "RUN");
            waitFor("the task to be disabled", 20000, () -> count("SELECT enabled FROM task WHERE taskid=15200") == 0);

            assertEquals(2, count("SELECT count(*) FROM task_log WHERE taskid=15200 AND type='START'"));
            assertEquals("FAILED", value("SELECT exitcode FROM taskstatus WHERE taskid=15200"));
            assertEquals(1, log.messages.stream().filter(m -> m.contains("retry operation in 1000ms (taskid 15200,")).count());
        }
    }

    /** A retry.after that a SENDCONF brings while the task runs applies to the failure of that run. */
    @Test
    void retryAfterSentDuringTheRun() throws Exception {
        createTask(15201, PROGRESS, "sleep", "8000", "post.action.number", "x");
        sql("UPDATE task SET enabled=1, period=86400000, startts=now()-interval '1 hour', endts=now()+interval '1 minute'"
                + " WHERE taskid=15201");
        request(15201, "RUN");
        waitFor("the run", 20000, () -> "RUNNING".equals(taskStatus(15201)));
        sql("INSERT INTO task_props(taskid,name,value) VALUES (15201,'retry.after','1')");
        long conf = request(15201, "SENDCONF");
        waitFor("the new configuration", 20000, () -> "DONE".equals(requestStatus(conf)));
        assertEquals("RUNNING", taskStatus(15201), "the configuration came during the run");
        waitFor("the task to be disabled", 60000, () -> count("SELECT enabled FROM task WHERE taskid=15201") == 0);
        assertEquals(2, count("SELECT count(*) FROM task_log WHERE taskid=15201 AND type='START'"));
    }

    /** Sub-task progress reported in steps below the minimum stored change still adds up. */
    @Test
    void smallSubTaskStepsAddUp() throws Exception {
        AbstractTask task = new ProgressTestTask();
        task.setScheduler(startScheduler());
        AbstractTask.TaskExecutionCallback callback = task.new TaskExecutionCallback();
        for (int i = 1; i <= 100; i++) {
            callback.updateExecutionPCT(i * 0.001);
        }
        assertTrue(task.getTaskExecutionPCT() > 0.08, "progress " + task.getTaskExecutionPCT());
    }

    /**
     * A run outside its masks is skipped and recorded as ENDED; execute.after.time holds a run
     * (RUNNING, not yet executing) until that time.
     */
    @Test
    void masksAndExecuteAfterTime() throws Exception {
        LocalTime after = LocalTime.now().plusMinutes(2);
        Assumptions.assumeTrue(after.isAfter(LocalTime.now()), "not across midnight");
        createTask(15220, TESTER, "mask.hourofday", "000000000000000000000000");
        createTask(15221, TESTER, "execute.after.time", after.format(DateTimeFormatter.ofPattern("HH:mm")));
        long skipped = request(15220, "RUN");
        request(15221, "RUN");

        waitFor("the masked run to be skipped", 15000, () -> "DONE".equals(requestStatus(skipped)) && "ENDED".equals(taskStatus(15220)));
        assertEquals(0, count("SELECT count(*) FROM task_log WHERE taskid=15220 AND type='START'"));

        waitFor("the delayed run to wait", 15000, () -> value("SELECT 1 FROM task_log WHERE taskid=15221 AND message LIKE"
                + " 'Current task must be executed after %'") != null);
        Thread.sleep(1500);
        assertEquals("RUNNING", taskStatus(15221));
        assertEquals(0, count("SELECT count(*) FROM task_log WHERE taskid=15221 AND message LIKE '%Cycle%'"));
        request(15221, "KILL");
        waitFor("the delayed run to be killed", 15000, () -> "KILLED".equals(taskStatus(15221)));
    }
}
