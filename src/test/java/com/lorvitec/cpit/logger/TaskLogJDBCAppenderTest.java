/*
 * Two tests log through a task logger bound to a task id, then read the database. The first logs
 * START, INFO, WARN, two ERROR lines and STOP for task 3001. It checks that task_log holds them in
 * that order, that task_run has exactly one row whose last log id and run id agree with task_log
 * and taskstatus, and that task_run_props holds the error and warning counts and messages. The
 * second points the "tasklog" appender at a storage path that does not exist, asks for an output
 * file, and checks through /proc/self/fd that the source file is not left open.
 */
package com.lorvitec.cpit.logger;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The lines of a task logger reach TASK_LOG through the configured appender; STOP closes the run. */
public class TaskLogJDBCAppenderTest {

    @Test
    void taskLogLinesMakeOneRunWithItsCounts() throws Exception {
        createTask(3001, "com.lorvitec.scheduler.task.TesterTask");
        // Removes audit rows for this task left by earlier runs before the new run is logged.
        sql("DELETE FROM audit_msg WHERE auditactionid=404 AND message LIKE 'Task 3001 [%'");
        // Seeds the status row for the task; the run id check below reads taskrunid from it.
        sql("INSERT INTO taskstatus(taskid,ts,exitcode,status) VALUES (3001,now(),'ERROR','WAITING')");
        Logger log = Logger.getLogger("test.tasklog");
        // Binding the logger to taskid 3001 is what puts the following lines under that task in
        // task_log.
        log.setSubcomponent("taskid", 3001);
        // The start message names scheduler 3, which comes back as the run.on.scheduler property.
        log.start("Running task: 3001 with task run configuration: null on scheduler: 3 - execution request: 7");
        log.info("working");
        log.warn("disk almost full");
        log.error("bad row 7");
        log.error("bad row 9");
        log.stop("Ended task: 3001");

        List<Map<String, Object>> lines = rows("SELECT type, message FROM task_log WHERE taskid=3001 ORDER BY tasklogid");
        assertEquals(List.of("START", "INFO", "WARN", "ERROR", "ERROR", "STOP"), lines.stream().map(r -> r.get("type")).toList());
        assertEquals("bad row 7", lines.get(3).get("message"));

        List<Map<String, Object>> runs = rows("SELECT * FROM task_run WHERE taskid=3001");
        assertEquals(1, runs.size());
        Map<String, Object> run = runs.get(0);
        assertEquals("ERROR", run.get("exitcode"));
        assertEquals("ENDED", run.get("status"));
        // lastlogid must be the STOP line's id, which is the highest tasklogid of the task.
        assertEquals(value("SELECT max(tasklogid) FROM task_log WHERE taskid=3001"), run.get("lastlogid"));
        assertEquals(value("SELECT taskrunid FROM taskstatus WHERE taskid=3001"), run.get("taskrunid"));

        Map<String, String> props = new java.util.HashMap<>();
        for (Map<String, Object> r : rows("SELECT name, value FROM task_run_props WHERE taskrunid=?", run.get("taskrunid"))) {
            props.put((String) r.get("name"), (String) r.get("value"));
        }
        assertEquals("2", props.get("error.count"));
        assertEquals("1", props.get("warning.count"));
        assertEquals("3", props.get("run.on.scheduler"));
        // Message keys carry a suffix after error.msg. or warn.msg. that is not checked, so only
        // the stored text is matched.
        assertTrue(props.entrySet().stream().anyMatch(e -> e.getKey().startsWith("error.msg.") && e.getValue().equals("bad row 9")));
        assertTrue(props.entrySet().stream().anyMatch(e -> e.getKey().startsWith("warn.msg.") && e.getValue().equals("disk almost full")));
    }

    @Test
    void outputToAMissingFolderLeavesTheFileClosed() throws Exception {
        createTask(3005, "com.lorvitec.scheduler.task.TesterTask");
        File src = File.createTempFile("output", ".txt");
        JDBCAppender app = (JDBCAppender) org.apache.log4j.Logger.getRootLogger().getAppender("tasklog");
        String path = app.storagePath;
        // A path derived from the temp file that was never created, so storing the output must
        // fail.
        app.setStoragePath(src + ".missing");
        try {
            Logger log = Logger.getLogger("test.output");
            log.setSubcomponent("taskid", 3005);
            log.output(src.getPath());
        } finally {
            // storagePath is written back directly so later tests log to the real folder.
            app.storagePath = path;
        }
        // Every descriptor open in this JVM is resolved; none may point at the source file after
        // the failed copy.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(src.getCanonicalPath(), fd.getCanonicalPath());
        }
        src.delete();
    }
}
