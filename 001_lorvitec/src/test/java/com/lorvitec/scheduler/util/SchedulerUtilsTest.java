package com.lorvitec.scheduler.util;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.lorvitec.cpit.logger.Logger;

import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Audit rows, and the alert mail of a run that logged errors. */
public class SchedulerUtilsTest {

    private GreenMail mail;

    @AfterEach
    void stop() {
        if (mail != null) {
            stopMail(mail);
        }
    }

    /** Alert mails of the task: the server may also get alerts of other tests' tasks. */
    private List<MimeMessage> alertsOf(int taskid) {
        return Arrays.stream(mail.getReceivedMessages())
                .filter(m -> GreenMailUtil.getBody(m).contains("taskid = " + taskid + " ")).toList();
    }

    /** Each test removes the rows of its earlier runs first; a run's rows stay for a look with psql. */
    @Test
    void auditWritesAMessageOrASeriesRow() throws Exception {
        sql("DELETE FROM audit_msg WHERE subcomponent='#etlid:3002#'");
        sql("DELETE FROM audit_msg_series WHERE subcomponent='#etlid:3002#'");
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

    @Test
    void sendAlertIfNeededMailsOneAlertForARunWithErrors() throws Exception {
        mail = startMail("admin@test.local");
        createTask(3003, "com.lorvitec.scheduler.task.TesterTask");
        sql("DELETE FROM audit_msg WHERE auditactionid=404 AND message LIKE 'Task 3003 [%'");
        sql("INSERT INTO taskstatus(taskid,ts,exitcode,status) VALUES (3003,now(),'OK','RUNNING')");
        Logger log = Logger.getLogger("test.alert");
        log.setSubcomponent("taskid", 3003);
        log.start("Running task: 3003");
        log.warn("only a warning");
        log.error("cannot open file x");

        SchedulerUtils.getInstance().sendAlertIfNeeded(3003, null);

        waitFor("the alert mail", 10000, () -> alertsOf(3003).size() == 1);
        String body = GreenMailUtil.getBody(alertsOf(3003).get(0));
        assertTrue(body.contains("completed with 1 errors"), body);
        assertTrue(body.contains("ERROR cannot open file x"), body);
        assertFalse(body.contains("only a warning"), body);
        assertEquals(1, num(value("SELECT count(*) FROM audit_msg WHERE auditactionid=404 AND message LIKE 'Task 3003 [%'")));
    }

    @Test
    void taskRunWithErrorsMailsAnAlertAndAudits404() throws Exception {
        startScheduler();
        mail = startMail("admin@test.local");
        createTask(3004, "com.lorvitec.scheduler.task.TesterTask", "error", "true");
        sql("DELETE FROM audit_msg WHERE auditactionid=404 AND message LIKE 'Task 3004 [%'");
        request(3004, "RUN");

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
}
