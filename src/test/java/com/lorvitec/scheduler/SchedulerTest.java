package com.lorvitec.scheduler;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lorvitec.scheduler.data.TaskData;
import com.lorvitec.scheduler.task.AbstractTask;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The task requests of the running scheduler: a TASK_EXEC_REQ row in, TASKSTATUS, TASK and TASK_RUN rows out. */
public class SchedulerTest {

    private static final String TESTER = "com.lorvitec.scheduler.task.TesterTask";
    private static final String PROGRESS = "com.lorvitec.scheduler.task.ProgressTestTask";

    @BeforeAll
    static void start() throws Exception {
        deleteTasks(5001, 5099);
        startScheduler();
    }

    /** A failed test may leave a periodic task enabled, which the next start of a scheduler would run. */
    @AfterAll
    static void cleanUp() throws Exception {
        deleteTasks(5001, 5099);
    }

    private static boolean done(long req) throws Exception {
        String s = requestStatus(req);
        return s != null && !"TODO".equals(s) && !"PROCESSING".equals(s);
    }

    private static Object enabled(int taskid) throws Exception {
        return num(value("SELECT enabled FROM task WHERE taskid=?", taskid));
    }

    private static long runs(int taskid) throws Exception {
        // count(*) comes back as some Number subtype, and longValue gives a plain long to compare.
        return ((Number) value("SELECT count(*) FROM task_run WHERE taskid=?", taskid)).longValue();
    }

    private static void period(int taskid, long startts, Long endts, long period) throws Exception {
        // A null endts is stored as SQL NULL, as the tests use for tasks with no end time.
        sql("UPDATE task SET startts=?, endts=?, period=? WHERE taskid=?", new Timestamp(startts),
                endts == null ? null : new Timestamp(endts), period, taskid);
    }

    @Test
    void scheduleRunsEveryPeriodFromStarttsUntilEndts() throws Exception {
        createTask(5001, PROGRESS);
        // Rounds now down to whole seconds and adds 4 s, e.g. 12:00:07.350 gives 12:00:11.000, so
        // the value compares exactly after the database round trip and the requests arrive before
        // it.
        long start = (System.currentTimeMillis() / 1000 + 4) * 1000;
        // With start S, end S+1.5 s and a 1 s period, runs happen at S and S+1 s; the next would
        // be S+2 s, past the end.
        period(5001, start, start + 1500, 1000);
        long first = request(5001, "SCHEDULE");
        // A second SCHEDULE of an already scheduled task is answered ALREADY_SCHEDULED.
        long again = request(5001, "SCHEDULE");

        waitFor("both requests", 3000, () -> done(first) && done(again));
        assertEquals("DONE", requestStatus(first));
        assertEquals("ALREADY_SCHEDULED", requestStatus(again));
        assertEquals(1, enabled(5001));
        assertEquals("WAITING", taskStatus(5001));
        // Before the first run the next execution time equals startts.
        assertEquals(new Timestamp(start), value("SELECT nextexects FROM taskstatus WHERE taskid=5001"));

        // Runs at startts and one period later; the next start is past endts, so the task is disabled.
        waitFor("the task to be disabled", 8000, () -> enabled(5001).equals(0));
        List<Map<String, Object>> r = rows("SELECT startts FROM task_run WHERE taskid=5001 ORDER BY startts");
        assertEquals(2, r.size());
        long gap = ((Timestamp) r.get(1).get("startts")).getTime() - ((Timestamp) r.get(0).get("startts")).getTime();
        // 300 ms of slack absorbs thread and polling delay.
        assertTrue(Math.abs(gap - 1000) < 300, "runs 1 s apart, were " + gap + " ms");
        assertEquals("ENDED", taskStatus(5001));
    }

    @Test
    void calcNextStartKeepsDayOfMonthAndWallClockHour() {
        // calcNextStart works in the default time zone, which is set here and restored in finally
        // for other tests.
        TimeZone saved = TimeZone.getDefault();
        ZoneId rome = ZoneId.of("Europe/Rome");
        long monthly1, monthly2, daily;
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(rome));
            long begin = at(rome, "2026-01-15T10:00");
            // 2592000000 ms is 30 days, yet from a 15 January 10:00 begin the expected results are
            // 15 February and 15 March at 10:00, so this period keeps the day of the month.
            monthly1 = Scheduler.calcNextStart(at(rome, "2026-02-10T08:00"), begin, 2592000000L);
            monthly2 = Scheduler.calcNextStart(at(rome, "2026-02-20T08:00"), begin, 2592000000L);
            // Daily from a winter date; the next run falls in summer time.
            daily = Scheduler.calcNextStart(at(rome, "2026-04-01T09:00"), at(rome, "2026-01-10T10:00"), 86400000L);
        } finally {
            TimeZone.setDefault(saved);
        }
        assertEquals(at(rome, "2026-02-15T10:00"), monthly1);
        assertEquals(at(rome, "2026-03-15T10:00"), monthly2);
        // From 10:00 winter time, adding whole 24 h days would land at 11:00 after the summer time
        // switch; the expected 10:00 shows the wall-clock hour is kept.
        assertEquals(at(rome, "2026-04-01T10:00"), daily);
    }

    private static long at(ZoneId zone, String local) {
        // Reads a local date-time in the given zone and returns its epoch milliseconds.
        return LocalDateTime.parse(local).atZone(zone).toInstant().toEpochMilli();
    }

    @Test
    void runOfARunningTaskIsEnqueuedOrRefused() throws Exception {
        // A 2.5 s sleep keeps the first run going while the next two requests arrive.
        createTask(5002, PROGRESS, "sleep", "2500");
        request(5002, "RUN");
        waitFor("the first run", 5000, () -> "RUNNING".equals(taskStatus(5002)));
        // task.isenqueueable=true on this request makes it wait for the current run instead of
        // being refused.
        long queued = request(5002, "RUN", "task.isenqueueable", "true");
        long refused = request(5002, "RUN");

        waitFor("both requests", 3000, () -> done(queued) && done(refused));
        assertEquals("ALREADY_RUNNING", requestStatus(refused));
        assertEquals("ENQUEUED", requestStatus(queued));
        assertEquals(1, runs(5002));

        // The queued run starts when the running one ends.
        waitFor("the queued run to end", 8000, () -> runs(5002) == 2 && "ENDED".equals(taskStatus(5002)));
        assertEquals("DONE", requestStatus(queued));
        // The second run row carries the id of the queued request.
        assertEquals(queued, num(value("SELECT max(taskexecreqid) FROM task_run WHERE taskid=5002")));
    }

    @Test
    void stopEndsAWaitingTaskAndDisablesARunningOneWhenItEnds() throws Exception {
        createTask(5003, PROGRESS);
        createTask(5004, PROGRESS, "sleep", "3000");
        // 5003 is first due in a minute, so it stays WAITING; 5004 is due in 3 s and sleeps 3 s,
        // so it is RUNNING when stopped.
        period(5003, System.currentTimeMillis() + 60000, null, 60000);
        period(5004, System.currentTimeMillis() + 3000, null, 60000);
        request(5003, "SCHEDULE");
        request(5004, "SCHEDULE");
        waitFor("5003 waiting, 5004 running", 6000,
                () -> "WAITING".equals(taskStatus(5003)) && "RUNNING".equals(taskStatus(5004)));

        long stopWaiting = request(5003, "STOP");
        long stopRunning = request(5004, "STOP");
        waitFor("the stops", 3000, () -> done(stopWaiting) && done(stopRunning));
        assertEquals("DONE", requestStatus(stopWaiting));
        assertEquals("DONE", requestStatus(stopRunning));
        assertEquals("ENDED", taskStatus(5003));
        assertEquals(0, enabled(5003));
        // STOP on a running task leaves it running and enabled until the run ends.
        assertEquals("RUNNING", taskStatus(5004));
        assertEquals(1, enabled(5004));

        // Without the stop, the periodic task would wait for its next run.
        waitFor("5004 to end", 5000, () -> "ENDED".equals(taskStatus(5004)));
        waitFor("5004 to be disabled", 2000, () -> enabled(5004).equals(0));
        assertEquals("ENDED", taskStatus(5004));
        // The stopped waiting task never ran.
        assertEquals(0, runs(5003));
    }

    /** An end asking for a retry (schedule.retry.after, seconds) runs again after that time, not the period. */
    @Test
    void endAskingForARetryRunsAgainAfterTheRetryTime() throws Exception {
        createTask(5009, PROGRESS);
        // Started a second ago with a daily period, so without a retry the next run would be a day
        // away.
        period(5009, System.currentTimeMillis() - 1000, null, 86400000L);
        sql("UPDATE task SET enabled=1 WHERE taskid=5009");
        Properties end = new Properties();
        // The value is in seconds, so the retry run is expected about one second later.
        end.setProperty("schedule.retry.after", "1");
        Scheduler.getInstance().notifyExecutionEnd(5009, end);
        waitFor("the retry run", 5000, () -> runs(5009) == 1);
        // Stopping disables the periodic task so later scheduler starts do not run it.
        request(5009, "STOP");
    }

    /** An end that failed is queued with the taskid alone; its retry reschedules the periodic task as stored. */
    @Test
    void unhandledEndIsRetriedOnTheStoredTask() throws Exception {
        createTask(5010, PROGRESS);
        period(5010, System.currentTimeMillis() + 60000, null, 60000);
        sql("UPDATE task SET enabled=1 WHERE taskid=5010");
        // A TaskData holding only the taskid; the scheduler has to take the rest from the stored
        // task.
        TaskData bare = new TaskData();
        bare.setTaskid(5010);
        Scheduler.getInstance().setUnhandledUpdate(bare);
        // WAITING shows the stored periodic task was scheduled again.
        waitFor("the retry", 5000, () -> "WAITING".equals(taskStatus(5010)));
        assertEquals(1, enabled(5010));
        request(5010, "STOP");
    }

    @Test
    void killInterruptsARunningTask() throws Exception {
        createTask(5005, TESTER);
        request(5005, "RUN");
        waitFor("the run", 5000, () -> "RUNNING".equals(taskStatus(5005)));
        long kill = request(5005, "KILL");
        waitFor("the kill", 3000, () -> done(kill));
        assertEquals("DONE", requestStatus(kill));
        // The interrupted sleep ends the cycles at once, long before the fifth.
        waitFor("the run to end", 2000, () -> value("SELECT 1 FROM task_log WHERE taskid=5005 AND type='STOP'") != null);
        // No fourth cycle line: the kill ended the run early.
        assertNull(value("SELECT 1 FROM task_log WHERE taskid=5005 AND message LIKE '%Cycle 4%'"));
        assertEquals("KILLED", taskStatus(5005));
        assertEquals("KILLED", value("SELECT exitcode FROM taskstatus WHERE taskid=5005"));
        // The killed task is no longer in the scheduler's running tasks.
        assertNull(Scheduler.getInstance().getRunningTask(5005));

        // With nothing running, a second KILL is answered NOTHING_TO_KILL.
        long nothing = request(5005, "KILL");
        waitFor("the second kill", 3000, () -> done(nothing));
        assertEquals("NOTHING_TO_KILL", requestStatus(nothing));
    }

    @Test
    void sendConfReachesAWaitingInstanceAtOnceAndARunningOneAfterTheRun() throws Exception {
        createTask(5006, PROGRESS, "value", "old");
        createTask(5007, PROGRESS, "value", "old", "sleep", "3000");
        // First due in 5 s with a daily period, so the task is still WAITING when SENDCONF
        // arrives.
        period(5006, System.currentTimeMillis() + 5000, null, 86400000L);
        request(5006, "SCHEDULE");
        request(5007, "RUN");
        waitFor("5006 waiting, 5007 running", 5000,
                () -> "WAITING".equals(taskStatus(5006)) && "RUNNING".equals(taskStatus(5007)));
        // Keeps the running instance to watch its properties change in place.
        AbstractTask running = Scheduler.getInstance().getRunningTask(5007);
        // The stored value is changed before SENDCONF, which the checks below show is taken from
        // task_props.
        sql("UPDATE task_props SET value='new' WHERE taskid IN (5006,5007) AND name='value'");
        long waitingConf = request(5006, "SENDCONF");
        long runningConf = request(5007, "SENDCONF");
        waitFor("the requests", 3000, () -> done(waitingConf) && done(runningConf));
        assertEquals("DONE", requestStatus(waitingConf));
        assertEquals("DONE", requestStatus(runningConf));
        // Although the request is DONE, the running instance still holds the old value.
        assertEquals("old", running.getBaseTaskProps().getProperty("value"));

        // ENDED is stored before the cached properties are applied at the end of the run.
        waitFor("5007 to end with the new value", 5000, () -> "ENDED".equals(taskStatus(5007))
                && "new".equals(running.getBaseTaskProps().getProperty("value")));
        waitFor("5006 to run", 6000, () -> runs(5006) == 1 && "WAITING".equals(taskStatus(5006)));
        // The run logged value=new, so the waiting instance had the new value before it ran.
        assertNotNull(value("SELECT 1 FROM task_log WHERE taskid=5006 AND message='value=new'"));
        request(5006, "STOP");
    }

    @Test
    void progressReportedByATaskIsStored() throws Exception {
        createTask(5008, PROGRESS);
        request(5008, "RUN");
        waitFor("the run to end", 5000, () -> "ENDED".equals(taskStatus(5008)));
        // execpct holds the 0.5 the task reported during its run.
        assertEquals(0.5, ((Number) value("SELECT execpct FROM taskstatus WHERE taskid=5008")).doubleValue());
    }
}
