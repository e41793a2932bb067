/*
 * Checks that an InboxTaskExecReq is read from both inbox forms: an XML message parsed through
 * MessageUtils and converted to a TaskExecReq, and a line-based key=value text whose
 * executionProps value holds semicolon-separated name,value pairs.
 */
package com.lorvitec.scheduler.data;

import static org.junit.jupiter.api.Assertions.*;

import com.lorvitec.cpit.messaging.message.MessageUtils;
import com.lorvitec.cpit.util.text.DateTools;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** An inbox request is read from its XML form and from its text form. */
public class InboxTaskExecReqTest {

    @Test
    void xmlFormIsRead() throws Exception {
        // The request fields travel as attributes of the root element, and the execution
        // properties travel as a nested java.util.Properties element.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<com.lorvitec.scheduler.data.InboxTaskExecReq reqtype=\"RUN\" taskid=\"2003\" taskpsetid=\"5\" ts=\"2013-03-05 10:58:02.531\">\n"
                + "  <executionProps>\n    <java.util.Properties>\n"
                + "      <property name=\"a\" value=\"v 1\"/>\n    </java.util.Properties>\n  </executionProps>\n"
                + "</com.lorvitec.scheduler.data.InboxTaskExecReq>\n";

        InboxTaskExecReq req = (InboxTaskExecReq) MessageUtils.readMessageFromReceived(xml, true);

        // The assertions run on the converted TaskExecReq, so they also cover the copying of
        // fields and props done by convertToTaskExecReq.
        TaskExecReq ter = req.convertToTaskExecReq();
        assertEquals("RUN", ter.getReqtype());
        assertEquals(2003, ter.getTaskid());
        assertEquals(5, ter.getTaskpsetid());
        assertEquals(DateTools.toDate("2013-03-05 10:58:02.531"), ter.getTs());
        assertEquals("v 1", ter.getProps().getProperty("a"));
    }

    @Test
    void textFormIsRead() {
        // The input mixes a capitalised key (TaskId), spaces around '=', and a line with no '='.
        // Its executionProps holds one entry without a comma ("broken") and one with an empty
        // value ("c,").
        InboxTaskExecReq req = InboxTaskExecReq.buildFromTextFormat(
                "TaskId=2003\r\nreqtype = RUN\r\nno value line\r\nts=2013-03-05 10:58:02.531\r\n"
                + "taskpsetid=5\r\nexecutionProps=a,1;broken;b,two words;c,\r\n");

        assertEquals(2003, req.getTaskid());
        assertEquals("RUN", req.getReqtype());
        assertEquals(5, req.getTaskpsetid());
        assertEquals(DateTools.toDate("2013-03-05 10:58:02.531"), req.getTs());
        Properties expected = new Properties();
        expected.setProperty("a", "1");
        expected.setProperty("b", "two words");
        // Only a and b are expected, so the "broken" entry and the empty-valued c must not become
        // properties. The line without a value must be skipped without failing the parse.
        assertEquals(expected, req.getProps());
    }
}
