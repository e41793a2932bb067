package com.lorvitec.cpit.messaging.message;

import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.messaging.queues.UnsupportedMessageTypeException;
import com.lorvitec.cpit.xmlser.XMLException;
import com.lorvitec.cpit.xmlser.XMLTools;

import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * Turns messages into the text that is sent and received text back into messages. The text is an
 * XML document whose root is the message's element, e.g.
 * {@code <?xml version="1.0" encoding="UTF-8"?><com.lorvitec.scheduler.data.InboxTaskExecReq reqtype="RUN" .../>}.
 */
public class MessageUtils {

    private static Logger logger = Logger.getLogger(MessageUtils.class);

    /**
     * @return the XML text of m, without indentation
     */
    public static String prepareTextForSending(Message m) throws XMLException {
        return XMLTools.toText(XMLTools.toDocument(m));
    }

    /**
     * Reads the message in received text.
     * @return the message, or null (logged) when the text is not a message of a known type
     */
    public static Message readMessageFromReceived(String text) {
        try {
            return readMessageFromReceived(text, false);
        } catch (UnsupportedMessageTypeException e) {
            // not thrown when reportUnsupported is false
            return null;
        }
    }

    /**
     * Reads the message in received text. Indented XML is accepted.
     * @param reportUnsupported true to throw UnsupportedMessageTypeException when the text is not
     *        a message of a known type, false to log it and return null
     */
    public static Message readMessageFromReceived(String text, boolean reportUnsupported) throws UnsupportedMessageTypeException {
        String problem;
        Throwable cause = null;
        try {
            Object o = XMLTools.readObjectFrom(XMLTools.parse(new InputSource(new StringReader(text))).getDocumentElement());
            if (o instanceof Message) {
                return (Message) o;
            }
            problem = "not a message: " + (o == null ? null : o.getClass().getName());
        } catch (Exception e) {
            problem = e.getMessage();
            cause = e;
        }
        if (reportUnsupported) {
            throw new UnsupportedMessageTypeException("Unsupported message: " + problem, cause);
        }
        logger.warn("Unsupported message ignored: " + problem);
        return null;
    }
}
