/*
 * Tests services of the class TesterService through the scheduler that startScheduler runs in this
 * JVM. The static scheduler is set once in start and shared by all tests. Each test makes a
 * service task with service(), sends STARTSVC or STOPSVC rows through answer(), and then checks
 * the status file, TASKSTATUS, task_run rows and the service's log file. Task ids 8001 to 8006
 * belong to this class: they are deleted before the tests, and killed and deleted after them. One
 * test reads getServiceLog in its tail, chunk and head modes and compares the lines with the log
 * file.
 */
package com.lorvitec.scheduler;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lorvitec.cpit.HostDetails;
import com.lorvitec.scheduler.data.TaskData;
import com.lorvitec.scheduler.message.SchedulerCommand;
import com.lorvitec.scheduler.message.SchedulerLogMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Services (TesterService) started, stopped and read through the running scheduler. */
public class ServiceExecutorTest {

    /**
     * The same class name serves as the task's classname and as its service.module property.
     */
    private static final String TESTER = "com.lorvitec.scheduler.task.TesterService";

    private static Scheduler scheduler;

    @BeforeAll
    static void start() throws Exception {
        // Removes rows left by an earlier run before the scheduler can poll them.
        deleteTasks(8001, 8006);
        scheduler = startScheduler();
    }

    @AfterAll
    static void stopAll() throws Exception {
        // Covers all six ids, including those a test never started. killService is called directly
        // rather than through a request row, so nothing waits on polling.
        for (int id = 8001; id <= 8006; id++) {
            // a kill, as a STOPSVC waits for TesterService's 30 s configure
            SchedulerCommand cmd = new SchedulerCommand();
            cmd.setTask(new TaskData());
            cmd.getTask().setTaskid(id);
            scheduler.killService(cmd);
        }
        deleteTasks(8001, 8006);
    }

    /** A service task of the test scheduler with its properties. */
    private static void service(int id, int enabled, String... props) throws Exception {
        // createTask leaves the task disabled and not a service; the update below sets isservice
        // and the wanted enabled flag.
        createTask(id, TESTER, props);
        // Removing the old log means later contains and line-count checks see only this run's
        // lines.
        serviceLog(id).delete();
        sql("UPDATE task SET isservice=1, enabled=? WHERE taskid=?", enabled, id);
    }

    /** Sends a request and returns its answer once the scheduler has handled it. */
    private static String answer(int id, String reqtype) throws Exception {
        long r = request(id, reqtype);
        waitFor(reqtype + " " + id, 20000, () -> !List.of("TODO", "PROCESSING").contains(requestStatus(r)));
        return requestStatus(r);
    }

    private static String statusFile(int id) throws Exception {
        return Files.readString(new File("../task/serviceStatus/" + id + ".xml").toPath());
    }

    private static File serviceLog(int id) {
        return new File(System.getProperty("BASE_DIR") + "/scheduler/log/service" + id + ".log");
    }

    /**
     * 8001 has a 1 s period. 8002 is enabled, for the start-up path. 8003 lacks service.module, so
     * its start is refused.
     */
    @Test
    void startRunsTheServiceEveryPeriod() throws Exception {
        service(8001, 0, "service.module", TESTER, "service.period", "1000", "sleep", "10");
        service(8002, 1, "service.module", TESTER, "service.period", "3600000");
        service(8003, 0, "service.period", "1000");

        assertEquals("DONE", answer(8001, "STARTSVC"));
        assertTrue(statusFile(8001).contains("RUNNING"));
        assertEquals("RUNNING", taskStatus(8001));
        // A second STARTSVC on a running service answers ALREADY_RUNNING instead of starting it
        // again.
        assertEquals("ALREADY_RUNNING", answer(8001, "STARTSVC"));
        assertEquals("No service module configured.", answer(8003, "STARTSVC"));

        // start-up: the enabled services of getConfiguredServices go to startService
        for (TaskData t : scheduler.getCommander().getConfiguredServices(schedulerId())) {
            if (t.getTaskid() == 8002 && t.isEnabled()) {
                SchedulerCommand cmd = new SchedulerCommand();
                cmd.setTask(t);
                assertEquals("DONE", scheduler.startService(cmd));
            }
        }
        assertEquals("RUNNING", taskStatus(8002));

        // TesterService.configure takes 30 s before the first run
        waitFor("three runs", 60000, () -> scheduler.getServiceStatus(8001).getServiceRun() >= 3);
        String log = Files.readString(serviceLog(8001).toPath());
        // With limit -1 the split keeps trailing empty pieces, so the piece count is the number of
        // occurrences plus one. More than 3 pieces means at least three runs.
        assertTrue(log.split("\\[SERVICE\\] Doing something", -1).length > 3, log);
    }

    @Test
    void stopStopsTheService() throws Exception {
        service(8004, 0, "service.module", TESTER, "service.period", "3600000");
        assertEquals("DONE", answer(8004, "STARTSVC"));
        // a stop waits for the running configure (30 s in TesterService), holding the commander
        waitFor("the configure", 40000, () -> Files.readString(serviceLog(8004).toPath()).contains("initialization done"));

        assertEquals("DONE", answer(8004, "STOPSVC"));
        assertTrue(statusFile(8004).contains("STOPPPED"));
        assertEquals("STOPPPED", taskStatus(8004));
        // ServiceExecutor.addTaskRunInfo passes the run status as insertNewTaskRun's exit code
        assertEquals("ENDED", value("SELECT exitcode FROM task_run WHERE taskid=8004 ORDER BY taskrunid DESC LIMIT 1"));
        // Stopping an already stopped service answers ALREADY_STOPPED.
        assertEquals("ALREADY_STOPPED", answer(8004, "STOPSVC"));
    }

    @Test
    void killOnARemoteHostSendsTheRunKilled() throws Exception {
        service(8006, 0, "service.module", TESTER, "service.period", "3600000");
        assertEquals("DONE", answer(8006, "STARTSVC"));
        // host.remote=true: the run goes through the commander's insertTaskRunProperties
        Field remote = HostDetails.class.getDeclaredField("remoteHost");
        remote.setAccessible(true);
        boolean was = remote.getBoolean(HostDetails.getInstance());
        remote.setBoolean(HostDetails.getInstance(), true);
        try {
            SchedulerCommand cmd = new SchedulerCommand();
            cmd.setTask(new TaskData());
            cmd.getTask().setTaskid(8006);
            assertEquals("DONE", scheduler.killService(cmd));
        } finally {
            remote.setBoolean(HostDetails.getInstance(), was);
        }
        assertEquals("KILLED", value("SELECT status FROM task_run WHERE taskid=8006 ORDER BY taskrunid DESC LIMIT 1"));
    }

    @Test
    void serviceAndSchedulerLogs() throws Exception {
        service(8005, 0, "service.module", TESTER, "service.period", "3600000");
        assertEquals("DONE", answer(8005, "STARTSVC"));
        // stable for 30 s while configure sleeps
        waitFor("the start lines", 10000, () -> serviceLog(8005).exists()
                && Files.readString(serviceLog(8005).toPath()).contains("Now introduce some delay")
                && Files.readString(serviceLog(8005).toPath()).contains("Next poll"));
        List<String> file = Files.readAllLines(serviceLog(8005).toPath());
        int n = file.size();

        // With no properties the last lines are returned: for a 10-line file, indices 8 and 9.
        assertEquals(file.subList(n - 2, n), scheduler.getServiceLog(8005, 2, null));
        Map<String, String> p = new HashMap<>(Map.of("chunkStartAt", "1"));
        // chunkStartAt 1 moves the window one line back from the end. For n = 10 that gives
        // indices 7 and 8.
        assertEquals(file.subList(n - 3, n - 1), scheduler.getServiceLog(8005, 2, new HashMap<>(p)));
        p.put("headLogMode", "true");
        // headLogMode counts from the top of the file, and chunkStartAt 1 skips the first line, so
        // indices 1 and 2 are expected.
        assertEquals(file.subList(1, 3), scheduler.getServiceLog(8005, 2, new HashMap<>(p)));
        // A service without a log gives an empty list rather than an exception.
        assertEquals(List.of(), scheduler.getServiceLog(8999, 2, null));

        File restart = new File("../log/scheduler.restart.log");
        // The restart log is only created when absent, and only a file made here is deleted
        // afterwards.
        boolean made = !restart.exists();
        if (made) {
            Files.writeString(restart.toPath(), "first restart\nsecond restart\n");
        }
        try {
            SchedulerLogMessage m = scheduler.getSchedulerLog(20, true);
            List<String> cpit = Files.readAllLines(new File("../log/cpit.log").toPath());
            assertEquals(20, m.getLog().size());
            // Exactly 20 scheduler log lines are expected, each of them found in cpit.log.
            assertTrue(cpit.containsAll(m.getLog()));
            List<String> rl = Files.readAllLines(restart.toPath());
            // Expects at most the last 20 restart lines; the two-line file written above is
            // returned whole.
            assertEquals(rl.subList(Math.max(0, rl.size() - 20), rl.size()), m.getRestartLog());
            assertNull(scheduler.getSchedulerLog(20, false).getRestartLog());
        } finally {
            if (made) {
                restart.delete();
            }
        }
    }
}
