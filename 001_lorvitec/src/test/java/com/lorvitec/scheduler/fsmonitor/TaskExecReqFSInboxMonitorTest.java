package com.lorvitec.scheduler.fsmonitor;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A request file dropped into the inbox becomes a request that the running scheduler carries out. */
public class TaskExecReqFSInboxMonitorTest {

    private static final File INBOX = new File("../task_exec_req_inbox");

    @BeforeAll
    static void start() throws Exception {
        startScheduler();
    }

    @Test
    void textRequestRunsTheTask() throws Exception {
        createTask(4001, "com.lorvitec.scheduler.task.TesterTask", "my.first", "one", "my.second", "two");
        Files.writeString(new File(INBOX, "run4001.txt").toPath(), "taskid=4001\nreqtype=RUN\n");

        waitFor("the run to end", 30000, () -> "ENDED".equals(taskStatus(4001)));
        assertEquals("OK", value("SELECT exitcode FROM taskstatus WHERE taskid=4001"));
        assertEquals("DONE", value("SELECT status FROM task_exec_req WHERE taskid=4001"));
        List<Map<String, Object>> log = rows("SELECT type, message FROM task_log WHERE taskid=4001 ORDER BY tasklogid");
        assertEquals("START", log.get(0).get("type"));
        assertEquals("STOP", log.get(log.size() - 1).get("type"));
        assertTrue(log.stream().anyMatch(r -> ((String) r.get("message")).contains("my.second=two")));
        assertEquals("ENDED", value("SELECT status FROM task_run WHERE taskid=4001"));
        assertFalse(new File(INBOX, "run4001.txt").exists());
    }
}
