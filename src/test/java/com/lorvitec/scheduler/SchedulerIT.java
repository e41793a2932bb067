/*
 * Drives the daemon through the ./cpit script in BASE_DIR and observes it only from outside: the
 * pid file, /proc, the log file and database rows. Before each test the highest audit message id
 * and the log length are recorded, so checks only see what happened afterwards. Starts are awaited
 * by audit action 402, stops checked by action 403 and restarts by action 400. After each test the
 * daemon is stopped, the test tasks deleted and the task jar removed.
 */
package com.lorvitec.scheduler;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.spi.ToolProvider;

import com.lorvitec.scheduler.task.AfterRunActionTask;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The daemon as the start script runs it: start, stop, SHUTDOWN and RESTART requests, recovery after kill -9, and the
 * after-run actions STOP and CLEAN asked for by a task (AfterRunActionTask, put into scheduler/libext as a jar).
 */
public class SchedulerIT {

    /**
     * The id is passed to the daemon through JAVA_OPTS and selects audit rows by the subcomponent
     * schedulerid:ID.
     */
    private static final String ID = System.getProperty("scheduler.id", "0");
    private static final File BASE = new File(System.getProperty("BASE_DIR"));
    private static final File LOG = new File(BASE, "scheduler/log/cpit.log");
    private static final File TASK_JAR = new File(BASE, "scheduler/libext/after-run-action-task.jar");
    private long mark;
    private long logStart;

    @BeforeEach
    void mark() throws Exception {
        // ON CONFLICT DO NOTHING keeps an existing scheduler row, so the insert can run before
        // every test.
        sql("INSERT INTO scheduler(schedulerid,componentid) VALUES (?,2) ON CONFLICT DO NOTHING", schedulerId());
        // COALESCE gives 0 on an empty audit table, so any later row passes audited.
        mark = num(value("SELECT COALESCE(MAX(auditmsgid),0) FROM audit_msg"));
        // logSince reads from this byte offset onward.
        logStart = LOG.length();
    }

    @AfterEach
    void stop() throws Exception {
        // Runs even after tests that already stopped the daemon, and cpit asserts exit 0 in both
        // cases.
        cpit("stop");
        deleteTasks(4010, 4019);
        deleteTasks(4030, 4049);
        Files.deleteIfExists(TASK_JAR.toPath());
    }

    @Test
    void startAndStop() throws Exception {
        long pid = started();
        assertTrue(logSince().contains("Starting up scheduler instance #" + ID));
        cpit("stop");
        assertFalse(alive(pid));
        assertTrue(audited(403));
    }

    @Test
    void shutdownRequestStopsTheProcess() throws Exception {
        createTask(4010, "com.lorvitec.scheduler.task.TesterTask");
        long pid = started();
        long req = request(4010, "SHUTDOWN");
        // SHUTDOWN ends the process with no cpit stop, yet the request is still marked DONE.
        waitFor("the process to end", 60000, () -> !alive(pid));
        assertEquals("DONE", requestStatus(req));
        assertTrue(audited(403));
    }

    @Test
    void restartRequestBringsItBack() throws Exception {
        createTask(4011, "com.lorvitec.scheduler.task.TesterTask");
        long pid = started();
        long req = request(4011, "RESTART");
        // Waits on audit action 400 rather than a pid, since the restarted daemon writes a new pid
        // to the pid file.
        waitFor("the restart audit", 90000, () -> audited(400));
        assertFalse(alive(pid));
        assertTrue(alive(pid()));
        assertEquals("DONE", requestStatus(req));
        assertTrue(logSince().contains("Scheduler has been automatically restarted"));
    }

    @Test
    void taskLeftRunningByAKilledProcessIsRecovered() throws Exception {
        createTask(4012, "com.lorvitec.scheduler.task.TesterTask");
        long pid = started();
        request(4012, "RUN");
        waitFor("the task to run", 30000, () -> "RUNNING".equals(taskStatus(4012)));
        // destroyForcibly kills the process at once, leaving the task RUNNING in the database for
        // the next start to recover.
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
        waitFor("the process to die", 10000, () -> !alive(pid));
        started();
        waitFor("the recovery run", 30000, () -> value("SELECT 1 FROM task_log WHERE taskid=4012"
                + " AND message LIKE 'Entering in recovery mode%'") != null);
    }

    @Test
    void afterRunStopEndsTheProcess() throws Exception {
        long pid = startedWithAfterRunAction(4030, "STOP");
        waitFor("the process to end", 60000, () -> !alive(pid));
        assertEquals("ENDED", taskStatus(4030));
        assertTrue(audited(403));
    }

    @Test
    void afterRunCleanRemovesTaskFolderAndRestarts() throws Exception {
        File marker = new File(BASE, "scheduler/task/marker");
        marker.getParentFile().mkdirs();
        Files.writeString(marker.toPath(), "x");
        long pid = startedWithAfterRunAction(4031, "CLEAN");
        // Moves the mark past the first start's audit, so the wait below only sees the start that
        // follows the CLEAN restart.
        mark = num(value("SELECT COALESCE(MAX(auditmsgid),0) FROM audit_msg"));
        waitFor("the new start", 120000, () -> audited(402));
        assertFalse(alive(pid));
        assertTrue(alive(pid()));
        // CLEAN deletes scheduler/task, and the marker file goes with it.
        assertFalse(marker.exists());
    }

    /** Starts the daemon with AfterRunActionTask in libext and runs it as task taskid asking for action. */
    private long startedWithAfterRunAction(int taskid, String action) throws Exception {
        // The class file's path relative to the classes folder, e.g.
        // com/lorvitec/scheduler/task/AfterRunActionTask.class.
        String cls = AfterRunActionTask.class.getName().replace('.', '/') + ".class";
        // The code source location is used as the -C folder of the jar command, so it must be a
        // directory.
        File classes = new File(AfterRunActionTask.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        TASK_JAR.getParentFile().mkdirs();
        // Runs the JDK jar tool in this JVM; exit 0 means the jar with the single class was
        // written into libext.
        assertEquals(0, ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err,
                "cf", TASK_JAR.getPath(), "-C", classes.getPath(), cls));
        // The after.action task property carries the action the task asks for, STOP or CLEAN.
        createTask(taskid, AfterRunActionTask.class.getName(), "after.action", action);
        long pid = started();
        long req = request(taskid, "RUN");
        // Returns only once the RUN request is DONE, so callers then watch the process react to
        // the action.
        waitFor("the request to be done", 30000, () -> "DONE".equals(requestStatus(req)));
        return pid;
    }

    private long started() throws Exception {
        cpit("start");
        // The pid is read after the start audit appears; pid() gives -1 if the pid file is
        // missing.
        waitFor("the start audit", 60000, () -> audited(402));
        return pid();
    }

    private boolean audited(int action) throws Exception {
        // auditmsgid above mark limits the check to rows written since the test's mark.
        return value("SELECT 1 FROM audit_msg WHERE auditactionid=? AND subcomponent=? AND auditmsgid>?",
                action, "schedulerid:" + ID, mark) != null;
    }

    private String logSince() throws Exception {
        byte[] log = Files.readAllBytes(LOG.toPath());
        // Returns only the bytes added since the mark, e.g. a log grown from 1000 to 1500 bytes
        // yields its last 500.
        return new String(log, (int) logStart, log.length - (int) logStart);
    }

    private static long pid() throws Exception {
        File f = new File(BASE, "scheduler/scheduler.pid");
        // trim drops the line end after the number.
        return f.exists() ? Long.parseLong(Files.readString(f.toPath()).trim()) : -1;
    }

    /** As cpit sees it: an exited process that is not reaped yet (a zombie) counts as ended. */
    private static boolean alive(long pid) {
        try {
            // (?s) lets the pattern span lines, so the State line is found anywhere; a missing
            // /proc entry throws and counts as not alive.
            return !Files.readString(new File("/proc/" + pid + "/status").toPath()).matches("(?s).*State:\\s*Z.*");
        } catch (Exception e) {
            return false;
        }
    }

    private static void cpit(String verb) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("./cpit", verb, "scheduler").directory(BASE).inheritIO();
        pb.environment().put("JAVA_OPTS", "-Dscheduler.id=" + ID);
        // Blocks until the script exits; a non-zero exit fails the test.
        assertEquals(0, pb.start().waitFor());
    }
}
