package com.lorvitec.cpit.messaging.message;

import static org.junit.jupiter.api.Assertions.*;

import com.lorvitec.cpit.messaging.queues.UnsupportedMessageTypeException;

import org.junit.jupiter.api.Test;

/** Received text that is not a message is refused, so the inbox monitor falls back to the text format. */
public class MessageUtilsTest {

    @Test
    void textThatIsNotAMessageIsRefused() {
        String[] notMessages = {
            "taskid=2008\nreqtype=RUN",
            "<no.such.Clazz reqtype=\"RUN\"/>",
            "<com.lorvitec.scheduler.data.TaskData taskid=\"2008\"/>",
        };
        for (String text : notMessages) {
            assertThrows(UnsupportedMessageTypeException.class, () -> MessageUtils.readMessageFromReceived(text, true), text);
            assertNull(MessageUtils.readMessageFromReceived(text), text);
        }
    }
}
