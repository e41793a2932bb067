/*
 * Carries a task log record and turns it into DOM and back. toXMLElement appends a child element
 * holding the fields as attributes, with the text in a separate message element.
 * buildFromXMLElement overwrites every field of this instance from such an element and returns it.
 * The attribute names below are the contract between the two methods.
 */
package com.lorvitec.cpit.messaging.message;

import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One task log record in transit: task id, time, level, text and error code, as stored in TASK_LOG.
 * The text travels Base64-encoded in a CDATA section, so any character survives the XML.
 */
public class LoggerMessage extends Message implements XMLSerializable {

    private static final long serialVersionUID = 1L;

    private static final String TASKID = "taskid";
    private static final String TS = "ts";
    private static final String LEVEL = "level";
    private static final String ERRORCODE = "errorcode";
    private static final String MESSAGE = "message";

    private Long taskid;
    private Date ts;
    private String level;
    private String message;
    /**
     * Has no setter here; only buildFromXMLElement assigns it.
     */
    private String errorcode;

    public Long getTaskid() {
        return taskid;
    }

    public void setTaskid(Long taskid) {
        this.taskid = taskid;
    }

    /**
     * @return the time of the record; null when not set
     */
    public Date getTs() {
        return ts;
    }

    public void setTs(Date ts) {
        this.ts = ts;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the error code of the record; null when there is none
     */
    public String getErrorcode() {
        return errorcode;
    }

    public Element toXMLElement(Element father) {
        Document doc = father.getOwnerDocument();
        // The runtime class's full name is the tag, so a subclass writes its own name.
        Element e = doc.createElement(getClass().getName());
        father.appendChild(e);
        XMLTools.setAttribute(e, TASKID, taskid);
        XMLTools.setAttribute(e, TS, ts);
        XMLTools.setAttribute(e, LEVEL, level);
        XMLTools.setAttribute(e, ERRORCODE, errorcode);
        if (message != null) {
            Element m = doc.createElement(MESSAGE);
            // The text becomes UTF-8 bytes before Base64, e.g. "Hi" becomes "SGk="; a null message
            // writes no element at all.
            m.appendChild(doc.createCDATASection(Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8))));
            e.appendChild(m);
        }
        return e;
    }

    public Object buildFromXMLElement(Element e) {
        // DOM getAttribute returns an empty string for a missing attribute, so missing and empty
        // both read as null.
        String tmp = e.getAttribute(TASKID);
        // A non-numeric task id throws NumberFormatException from Long.valueOf.
        taskid = tmp.isEmpty() ? null : Long.valueOf(tmp);
        tmp = e.getAttribute(TS);
        ts = tmp.isEmpty() ? null : DateTools.toDate(tmp);
        tmp = e.getAttribute(LEVEL);
        level = tmp.isEmpty() ? null : tmp;
        tmp = e.getAttribute(ERRORCODE);
        errorcode = tmp.isEmpty() ? null : tmp;
        // Cleared first so a reused instance keeps no text from an earlier element when this one
        // has no message child.
        message = null;
        // Searches all descendants in document order and decodes only the first match, Base64 and
        // then UTF-8.
        NodeList list = e.getElementsByTagName(MESSAGE);
        if (list.getLength() > 0) {
            message = new String(Base64.getDecoder().decode(list.item(0).getTextContent()), StandardCharsets.UTF_8);
        }
        return this;
    }

    public String toString() {
        return "taskid:" + taskid + " ts:" + DateTools.toString(ts) + " level:" + level
                + " errorcode:" + errorcode + " message:" + message;
    }
}
