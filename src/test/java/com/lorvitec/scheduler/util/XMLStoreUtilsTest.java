/*
 * Round-trips TaskCurrentProps through XMLStoreUtils files in a JUnit temporary folder.
 * storeToFile writes a task's properties under a folder and a file name, and loadFromFile reads
 * them back. loadFromFile gives null for an absent file and throws a no-data SchedulerException
 * for a broken one. A store that cannot write is checked only through its logged file name.
 */
package com.lorvitec.scheduler.util;

import static org.junit.jupiter.api.Assertions.*;

import com.lorvitec.scheduler.SchedulerException;
import com.lorvitec.scheduler.SchedulerTestSupport.LogCapture;
import com.lorvitec.scheduler.data.TaskCurrentProps;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A task's current properties are stored to a file and loaded back, as a recovering task reads them. */
public class XMLStoreUtilsTest {

    @TempDir
    Path dir;

    private static TaskCurrentProps props(String value) {
        TaskCurrentProps tcp = new TaskCurrentProps();
        tcp.setTaskid(2006);
        tcp.addProp("next.position", value);
        // A name containing '=' and a value with XML-special characters, which must come back
        // unchanged.
        tcp.addProp("aaasa=asa", "sdmkldsa=v,:a;lue <&>");
        return tcp;
    }

    @Test
    void currentPropsAreStoredAndLoaded() throws Exception {
        String path = dir + "\\currentProps";  // a missing folder, written with a Windows separator
        XMLStoreUtils.storeToFile(path, "2006_0.xml", props("3"));

        TaskCurrentProps back = (TaskCurrentProps) XMLStoreUtils.loadFromFile(path, "2006_0.xml");
        assertEquals(2006, back.getTaskid());
        assertEquals(props("3").getProperties(), back.getProperties());

        // With the extra true argument the existing file must stay, so loading still gives 3, not
        // 4. The folder is also accepted with a trailing '/'.
        XMLStoreUtils.storeToFile(path, "2006_0.xml", props("4"), true);
        assertEquals("3", ((TaskCurrentProps) XMLStoreUtils.loadFromFile(path + "/", "2006_0.xml")).getProp("next.position"));
    }

    @Test
    void missingFileGivesNullAndBrokenFileNoDataFound() throws Exception {
        assertNull(XMLStoreUtils.loadFromFile(dir.toString(), "2007_0.xml"));

        Files.writeString(dir.resolve("2007_0.xml"), "<com.lorvitec.scheduler.data.TaskCurrentProps TASKID=\"2007\">");
        SchedulerException e = assertThrows(SchedulerException.class, () -> XMLStoreUtils.loadFromFile(dir.toString(), "2007_0.xml"));
        assertTrue(e.isNoDataFound());
    }

    @Test
    void failedStoreIsLogged() throws Exception {
        // A plain file named file, so storing into it as a folder cannot succeed.
        Files.writeString(dir.resolve("file"), "");
        try (LogCapture log = new LogCapture(XMLStoreUtils.class.getName())) {
            XMLStoreUtils.storeToFile(dir.resolve("file").toString(), "2008_0.xml", props("1"));
            assertTrue(log.contains("2008_0.xml"), log.messages.toString());
        }
    }
}
