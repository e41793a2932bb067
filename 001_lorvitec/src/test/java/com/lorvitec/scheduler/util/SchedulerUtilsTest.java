package com.lorvitec.scheduler.util;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lorvitec.cpit.logger.Logger;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The maintenance helpers, called as a caller would, over the running scheduler's commander. */
public class SchedulerUtilsTest {

    /** A scheduler that no process polls, so the inserted request stays as written. */
    private static final int OTHER_SCHEDULER = 16;
    private static final String DATAHUB_ROW = "datahub.rest.service.test15";

    @BeforeAll
    static void start() throws Exception {
        startScheduler();
    }

    @AfterAll
    static void clean() throws Exception {
        deleteTasks(15400, 15499);
    }

    /** Without datahub.rest.service.* rows in conf_props the URL updater function is asked for; with one it is not. */
    @Test
    void checkSchedulerConfigurationAsksForTheUrlsWhenMissing() throws Exception {
        Assumptions.assumeTrue(value("SELECT 1 FROM conf_props WHERE name LIKE 'datahub.rest.service.%'") == null);
        Logger logger = Logger.getLogger(SchedulerUtilsTest.class);
        try (LogCapture log = new LogCapture("com.lorvitec.util.CachesManager")) {
            SchedulerUtils.checkSchedulerConfiguration(logger, schedulerId());
            assertTrue(log.contains("SERVICEURLUPDATER"), log.messages.toString());
        }
        sql("INSERT INTO conf_props(name,value) VALUES (?,'[2]http://127.0.0.1:1/')", DATAHUB_ROW);
        try (LogCapture log = new LogCapture("com.lorvitec.util.CachesManager")) {
            SchedulerUtils.checkSchedulerConfiguration(logger, schedulerId());
            assertFalse(log.contains("SERVICEURLUPDATER"), log.messages.toString());
        } finally {
            sql("DELETE FROM conf_props WHERE name=?", DATAHUB_ROW);
        }
    }

    /** The scheduler's not-scheduled task of type 36 gets a RUN request with deploy.mode=AUTODEPLOY. */
    @Test
    void requestAutoinstallPatchInsertsTheRunRequest() throws Exception {
        if (value("SELECT 1 FROM scheduler WHERE schedulerid=?", OTHER_SCHEDULER) == null) {
            sql("INSERT INTO scheduler(schedulerid,componentid) VALUES (?,2)", OTHER_SCHEDULER);
        }
        createTask(15400, "com.lorvitec.scheduler.task.TesterTask");
        createTask(15401, "com.lorvitec.scheduler.task.TesterTask");
        sql("UPDATE task SET schedulerid=? WHERE taskid IN (15400,15401)", OTHER_SCHEDULER);
        sql("UPDATE task SET tasktypeid=36 WHERE taskid=15401");

        SchedulerUtils.requestAutoinstallPatchForLocalSched(Logger.getLogger(SchedulerUtilsTest.class),
                startScheduler().getCommander(), OTHER_SCHEDULER);

        List<Map<String, Object>> reqs = rows("SELECT taskid, taskexecreqid, reqtype, status FROM task_exec_req WHERE taskid IN (15400,15401)");
        assertEquals(1, reqs.size());
        assertEquals(15401, num(reqs.get(0).get("taskid")));
        assertEquals("RUN", reqs.get(0).get("reqtype"));
        assertEquals("TODO", reqs.get(0).get("status"));
        assertEquals("AUTODEPLOY", value("SELECT value FROM task_exec_req_props WHERE taskexecreqid=? AND name='deploy.mode'",
                reqs.get(0).get("taskexecreqid")));
    }
}
