package com.lorvitec.scheduler;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Scheduler.sendNotificationMail mails the administrator address of the settings. */
public class SchedulerMailTest {

    private GreenMail mail;

    @AfterEach
    void stop() {
        stopMail(mail);
    }

    @Test
    void notificationGoesToTheAdministratorWithItsFiles() throws Exception {
        mail = startMail("admin@test.local");
        Map<String, String> files = new LinkedHashMap<>();
        files.put("note.txt", "text of the note");
        // The first entry maps a name to text and the second to a file path; the checks below show
        // the text becomes an attachment named note.txt and the path becomes the file's contents
        // under its own name.
        files.put("conf", new File("../conf/cpit.properties").getAbsolutePath());
        startScheduler().sendNotificationMail("Report 3", "<p>Hello <b>admin</b></p>", files);

        assertTrue(mail.waitForIncomingEmail(10000, 1));
        // Read back with javax.mail: the jakarta.mail of GreenMail cannot decode beside javax.mail's mailcap.
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(GreenMailUtil.getWholeMessage(mail.getReceivedMessages()[0]).getBytes("UTF-8")));
        assertEquals("Report 3", m.getSubject());
        assertEquals("admin@test.local", m.getAllRecipients()[0].toString());
        assertEquals("scheduler@test.local", m.getFrom()[0].toString());
        MimeMultipart parts = (MimeMultipart) m.getContent();
        // One HTML part plus two attachments, in the insertion order the LinkedHashMap keeps.
        assertEquals(3, parts.getCount());
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        assertEquals("<p>Hello <b>admin</b></p>", parts.getBodyPart(0).getContent());
        assertEquals("note.txt", parts.getBodyPart(1).getFileName());
        assertEquals("text of the note", parts.getBodyPart(1).getContent());
        assertEquals("cpit.properties", parts.getBodyPart(2).getFileName());
        assertTrue(new String(parts.getBodyPart(2).getInputStream().readAllBytes(), "UTF-8").contains("scheduler.type=database"));
    }

    @Test
    void noAdministratorAddressSendsNothing() throws Exception {
        mail = startMail("");
        // A null file map is passed; with no address the call must return without error.
        startScheduler().sendNotificationMail("Report 3", "<p>none</p>", null);
        assertFalse(mail.waitForIncomingEmail(2000, 1));
    }
}
