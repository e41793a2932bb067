package com.lorvitec.scheduler;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lorvitec.cpit.logger.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The self-check of the running scheduler on a task started by a RUN request (so not in the task map). */
public class SchedulerSelfCheckTest {

    @AfterAll
    static void clean() throws Exception {
        deleteTasks(15300, 15399);
    }

    /**
     * A run longer than task.warn.after (m0.02 = 1 s) gets one "is running since" alert in its log
     * and ends with exit code WARNING. A second checker over the running scheduler is used because
     * the scheduler's own one checks only once a minute; it checks once, 1 s after its start.
     */
    @Test
    void longRunGetsOneAlertAndWarning() throws Exception {
        Scheduler scheduler = startScheduler();
        createTask(15300, "com.lorvitec.scheduler.task.TesterTask", "task.warn.after", "m0.02");
        request(15300, "RUN");
        waitFor("the run to pass its warn time", 15000,
                () -> value("SELECT 1 FROM task_log WHERE taskid=15300 AND message LIKE '%Cycle 0'") != null);

        SchedulerSelfCheck check = new SchedulerSelfCheck(scheduler, Logger.getLogger(Scheduler.class));
        try {
            waitFor("the run to end", 15000, () -> "ENDED".equals(taskStatus(15300)));
        } finally {
            check.shutdown();
        }
        assertEquals(1, num(value("SELECT count(*) FROM task_log WHERE taskid=15300 AND type='ALERT' AND message LIKE"
                + " 'Task \"test task 15300\" [15300] on scheduler [" + schedulerId() + "] is running since %'")));
        assertEquals("WARNING", value("SELECT exitcode FROM taskstatus WHERE taskid=15300"));
        waitFor("the run's end in its log", 5000, () -> "WARNING".equals(value("SELECT exitcode FROM task_run WHERE taskid=15300")));
    }

    /** A stored empty task.warn.after (here overridden by the run request) still gives the alert. */
    @Test
    void emptyStoredWarnAfterStillAlerts() throws Exception {
        Scheduler scheduler = startScheduler();
        createTask(15301, "com.lorvitec.scheduler.task.TesterTask", "task.warn.after", "");
        request(15301, "RUN", "task.warn.after", "m0.02");
        waitFor("the run to pass its warn time", 15000,
                () -> value("SELECT 1 FROM task_log WHERE taskid=15301 AND message LIKE '%Cycle 0'") != null);

        SchedulerSelfCheck check = new SchedulerSelfCheck(scheduler, Logger.getLogger(Scheduler.class));
        try {
            waitFor("the alert", 5000, () -> value("SELECT 1 FROM task_log WHERE taskid=15301 AND type='ALERT'") != null);
        } finally {
            check.shutdown();
        }
    }
}
