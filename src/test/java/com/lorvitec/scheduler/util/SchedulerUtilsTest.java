/*
 * Calls SchedulerUtils against the test database and checks what it produces. That covers audit
 * rows in audit_msg or audit_msg_series, alert mails caught by a local GreenMail server, the
 * datahub URL check logged by CachesManager, and a RUN request inserted for another scheduler.
 * mail is set only by the tests that need it and is stopped after each test. Tasks 15400 to 15499
 * are deleted after all tests.
 */
package com.lorvitec.scheduler.util;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.lorvitec.cpit.logger.Logger;

import jakarta.mail.internet.MimeMessage;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** Audit rows, the alert mail of a run that logged errors, and the maintenance helpers. */
public class SchedulerUtilsTest {

    /** A scheduler that no process polls, so the inserted request stays as written. */
    private static final int OTHER_SCHEDULER = 16;
    /**
     * A conf_props name that the URL test inserts and deletes again in its finally block.
     */
    private static final String DATAHUB_ROW = "datahub.rest.service.test15";

    private GreenMail mail;

    @AfterEach
    void stop() {
        // Only the alert tests start a mail server, so mail may be null here.
        if (mail != null) {
            stopMail(mail);
        }
    }

    @AfterAll
    static void clean() throws Exception {
        deleteTasks(15400, 15499);
    }

    /** Alert mails of the task: the server may also get alerts of other tests' tasks. */
    private List<MimeMessage> alertsOf(int taskid) {
        // Matches "taskid = N " with its trailing space, so task 3003 does not also match a taskid
        // such as 30031.
        return Arrays.stream(mail.getReceivedMessages())
                .filter(m -> GreenMailUtil.getBody(m).contains("taskid = " + taskid + " ")).toList();
    }

    /** Each test removes the rows of its earlier runs first; a run's rows stay for a look with psql. */
    @Test
    void auditWritesAMessageOrASeriesRow() throws Exception {
        sql("DELETE FROM audit_msg WHERE subcomponent='#etlid:3002#'");
        sql("DELETE FROM audit_msg_series WHERE subcomponent='#etlid:3002#'");
        // Action 402 is expected in audit_msg and action 304 in audit_msg_series, each with its
        // message text. With a first argument of 0 the row is expected to carry componentid 2.
        SchedulerUtils.getInstance().audit(0, "#etlid:3002#", 402, "audit of 3002");
        SchedulerUtils.getInstance().audit(0, "#etlid:3002#", 304, "42");

        List<Map<String, Object>> msg = rows("SELECT * FROM audit_msg WHERE subcomponent='#etlid:3002#'");
        assertEquals(1, msg.size());
        assertEquals(402, num(msg.get(0).get("auditactionid")));
        assertEquals(2, num(msg.get(0).get("componentid")));
        assertEquals("audit of 3002", msg.get(0).get("message"));
        List<Map<String, Object>> series = rows("SELECT * FROM audit_msg_series WHERE subcomponent='#etlid:3002#'");
        assertEquals(1, series.size());
        assertEquals(304, num(series.get(0).get("auditactionid")));
        assertEquals("42", series.get(0).get("message"));
    }

    /** An audit made while another loads the component cache for the first time gets its component. */
    @Test
    void auditDuringTheFirstCacheLoadGetsTheComponent() throws Exception {
        sql("DELETE FROM audit_msg WHERE subcomponent='#etlid:3006#'");
        SchedulerUtils su = SchedulerUtils.getInstance();
        // Sets the private cmpidcache to null by reflection so the first audit below has to load
        // it again.
        Field cache = SchedulerUtils.class.getDeclaredField("cmpidcache");
        cache.setAccessible(true);
        cache.set(su, null);
        Thread first = new Thread(() -> su.audit(0, "#etlid:3006#", 402, "first"));
        first.start();
        // Spins until the first thread has set the cache field or has ended. The second audit then
        // runs while that load may still be filling the cache.
        while (cache.get(su) == null && first.isAlive()) {
            Thread.onSpinWait();
        }
        su.audit(0, "#etlid:3006#", 402, "second");
        first.join();
        // The second audit's row must still carry component 2, not a value from a half-filled
        // cache.
        assertEquals(2, num(value("SELECT componentid FROM audit_msg WHERE subcomponent='#etlid:3006#' AND message='second'")));
    }

    @Test
    void sendAlertIfNeededMailsOneAlertForARunWithErrors() throws Exception {
        mail = startMail("admin@test.local");
        createTask(3003, "com.lorvitec.scheduler.task.TesterTask");
        sql("DELETE FROM audit_msg WHERE auditactionid=404 AND message LIKE 'Task 3003 [%'");
        sql("INSERT INTO taskstatus(taskid,ts,exitcode,status) VALUES (3003,now(),'OK','RUNNING')");
        Logger log = Logger.getLogger("test.alert");
        // The taskid subcomponent ties these log lines to task 3003. The warning is there to show
        // that only the error is counted and mailed.
        log.setSubcomponent("taskid", 3003);
        log.start("Running task: 3003");
        log.warn("only a warning");
        log.error("cannot open file x");

        SchedulerUtils.getInstance().sendAlertIfNeeded(3003, null);

        // Exactly one alert of 3003 and one matching 404 audit row are expected from one call.
        waitFor("the alert mail", 10000, () -> alertsOf(3003).size() == 1);
        String body = GreenMailUtil.getBody(alertsOf(3003).get(0));
        assertTrue(body.contains("completed with 1 errors"), body);
        assertTrue(body.contains("ERROR cannot open file x"), body);
        assertFalse(body.contains("only a warning"), body);
        assertEquals(1, num(value("SELECT count(*) FROM audit_msg WHERE auditactionid=404 AND message LIKE 'Task 3003 [%'")));
    }

    @Test
    void taskRunWithErrorsMailsAnAlertAndAudits404() throws Exception {
        // Unlike the direct call above, this test needs a running scheduler to execute the task.
        startScheduler();
        mail = startMail("admin@test.local");
        // error=true makes TesterTask log an error, which the alert text, the ERROR exit code and
        // the 404 audit must reflect.
        createTask(3004, "com.lorvitec.scheduler.task.TesterTask", "error", "true");
        sql("DELETE FROM audit_msg WHERE auditactionid=404 AND message LIKE 'Task 3004 [%'");
        request(3004, "RUN");

        // Both the mail and the 404 audit row are awaited together, since either may arrive first.
        waitFor("the alert mail and audit", 30000, () -> alertsOf(3004).size() == 1
                && value("SELECT 1 FROM audit_msg WHERE auditactionid=404 AND message LIKE 'Task 3004 [%'") != null);
        MimeMessage m = alertsOf(3004).get(0);
        assertEquals("admin@test.local", m.getAllRecipients()[0].toString());
        assertTrue(m.getSubject().startsWith("ALERT "), m.getSubject());
        String body = GreenMailUtil.getBody(m);
        assertTrue(body.contains("Task test task 3004 [ taskid = 3004 schedulerid = " + schedulerId() + "] completed with 1 errors"), body);
        assertTrue(body.contains("ERROR Generating fake error log..."), body);
        assertEquals("ERROR", value("SELECT exitcode FROM task_run WHERE taskid=3004"));
        assertEquals("Task 3004 [test task 3004] finished with 1 errors",
                value("SELECT message FROM audit_msg WHERE auditactionid=404 AND message LIKE 'Task 3004 [%'"));
    }

    /** Without datahub.rest.service.* rows in conf_props the URL updater function is asked for; with one it is not. */
    @Test
    void checkSchedulerConfigurationAsksForTheUrlsWhenMissing() throws Exception {
        // Skipped rather than failed when the database already has such a row, because the first
        // half expects none.
        Assumptions.assumeTrue(value("SELECT 1 FROM conf_props WHERE name LIKE 'datahub.rest.service.%'") == null);
        Logger logger = Logger.getLogger(SchedulerUtilsTest.class);
        // LogCapture collects what CachesManager logs during the call. A message naming
        // SERVICEURLUPDATER shows the updater function was asked for.
        try (LogCapture log = new LogCapture("com.lorvitec.util.CachesManager")) {
            SchedulerUtils.checkSchedulerConfiguration(logger, schedulerId());
            assertTrue(log.contains("SERVICEURLUPDATER"), log.messages.toString());
        }
        // One such row is enough for the second check.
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
        // Registers scheduler 16 with component 2 if it is absent, so tasks can be moved to it.
        if (value("SELECT 1 FROM scheduler WHERE schedulerid=?", OTHER_SCHEDULER) == null) {
            sql("INSERT INTO scheduler(schedulerid,componentid) VALUES (?,2)", OTHER_SCHEDULER);
        }
        createTask(15400, "com.lorvitec.scheduler.task.TesterTask");
        createTask(15401, "com.lorvitec.scheduler.task.TesterTask");
        // Both tasks move to scheduler 16 but only 15401 gets type 36. The single request expected
        // below shows that the type selects the task.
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
