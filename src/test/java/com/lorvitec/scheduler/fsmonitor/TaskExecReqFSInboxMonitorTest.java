/*
 * Tests the file-system inbox end to end: each test creates a task, drops a request file into the
 * shared inbox directory and polls the database until the running scheduler has handled it. The
 * assertions then check the task status, the stored request and its props, the task log rows, and
 * that the monitor deleted the file. The scheduler is started once for the whole class. The
 * malformed-file test searches only the part of the scheduler's log written after it began.
 */
package com.lorvitec.scheduler.fsmonitor;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A request file dropped into the inbox becomes a request that the running scheduler carries out. */
public class TaskExecReqFSInboxMonitorTest {

    /**
     * Both paths are relative to the working directory, one level up, so the tests must run from
     * the module directory.
     */
    private static final File INBOX = new File("../task_exec_req_inbox");
    private static final File LOG = new File("../log/cpit.log");

    @BeforeAll
    static void start() throws Exception {
        startScheduler();
    }

    /** Writes the file beside the inbox and moves it in, so the monitor never reads it half written. */
    private static void drop(String name, String content) throws Exception {
        File tmp = new File(INBOX.getParentFile(), name + ".tmp");
        Files.writeString(tmp.toPath(), content);
        // The temporary file sits in the inbox's parent directory, so the atomic move stays within
        // one file system; ATOMIC_MOVE throws if the move cannot be atomic.
        Files.move(tmp.toPath(), new File(INBOX, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    @Test
    void textRequestRunsTheTask() throws Exception {
        // The trailing arguments are task property name/value pairs; TesterTask logs them, which
        // the assertion on my.second=two relies on.
        createTask(4001, "com.lorvitec.scheduler.task.TesterTask", "my.first", "one", "my.second", "two");
        drop("run4001.txt", "taskid=4001\nreqtype=RUN\n");

        // The STOP line, written after the status, closes the run in TASK_RUN.
        waitFor("the run to end", 30000, () -> "ENDED".equals(taskStatus(4001))
                && "ENDED".equals(value("SELECT status FROM task_run WHERE taskid=4001")));
        assertEquals("OK", value("SELECT exitcode FROM taskstatus WHERE taskid=4001"));
        // The request row reaches DONE once the scheduler has executed the request taken from the
        // file.
        assertEquals("DONE", value("SELECT status FROM task_exec_req WHERE taskid=4001"));
        List<Map<String, Object>> log = rows("SELECT type, message FROM task_log WHERE taskid=4001 ORDER BY tasklogid");
        assertEquals("START", log.get(0).get("type"));
        assertEquals("STOP", log.get(log.size() - 1).get("type"));
        // At least one log message must carry the task property in name=value form, showing that
        // the task props reached the run.
        assertTrue(log.stream().anyMatch(r -> ((String) r.get("message")).contains("my.second=two")));
        assertEquals("ENDED", value("SELECT status FROM task_run WHERE taskid=4001"));
        // The monitor removes the file once it has read it, so a request is not picked up a second
        // time.
        assertFalse(new File(INBOX, "run4001.txt").exists());
    }

    @Test
    void xmlRequestRunsTheTaskWithTheRequestProps() throws Exception {
        createTask(4002, "com.lorvitec.scheduler.task.TesterTask", "my.first", "one");
        // No ts or taskpsetid attribute is given, so the XML form must be accepted with only
        // reqtype and taskid.
        drop("run4002.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<com.lorvitec.scheduler.data.InboxTaskExecReq reqtype=\"RUN\" taskid=\"4002\"><executionProps>"
                + "<java.util.Properties><property name=\"from.request\" value=\"xml\"/></java.util.Properties>"
                + "</executionProps></com.lorvitec.scheduler.data.InboxTaskExecReq>");

        waitFor("the run to end", 30000, () -> "ENDED".equals(taskStatus(4002)));
        assertEquals("OK", value("SELECT exitcode FROM taskstatus WHERE taskid=4002"));
        assertEquals("DONE", value("SELECT status FROM task_exec_req WHERE taskid=4002"));
        // The request's props are stored in a separate table keyed by taskexecreqid, so the join
        // finds the from.request value copied from the XML.
        assertEquals("xml", value("SELECT p.value FROM task_exec_req_props p JOIN task_exec_req r"
                + " ON r.taskexecreqid=p.taskexecreqid WHERE r.taskid=4002 AND p.name='from.request'"));
        assertNotNull(value("SELECT 1 FROM task_log WHERE taskid=4002 AND message LIKE '%from.request=xml%'"));
        assertFalse(new File(INBOX, "run4002.xml").exists());
    }

    @Test
    void fileWithoutReqtypeIsSkippedAndDeleted() throws Exception {
        createTask(4003, "com.lorvitec.scheduler.task.TesterTask");
        // Only the bytes appended after this point are searched, so a "Received malformed request"
        // line left by an earlier run cannot satisfy the test.
        long before = LOG.length();
        File f = new File(INBOX, "bad4003.txt");
        drop(f.getName(), "taskid=4003\n");

        waitFor("the file to be deleted", 30000, () -> !f.exists());
        byte[] log = Files.readAllBytes(LOG.toPath());
        assertTrue(new String(log, (int) before, log.length - (int) before).contains("Received malformed request"));
        // A file without reqtype is deleted but leaves no request row for its task.
        assertNull(value("SELECT 1 FROM task_exec_req WHERE taskid=4003"));
    }
}
