/*
 * Carries a scheduler's log lines, restart log lines, restart error lines and optional extra
 * properties, tagged with the scheduler id and the id of the command that caused it. appendVector
 * stores each line list in a Properties object keyed "1", "2" and so on. It encodes that object
 * with PropertiesTools.toBase64String and places the result in a CDATA child element. When
 * buildFromXMLElement finds the matching child, parseEncodedVector reverses this. The ids travel
 * as attributes, and a null list or property set produces no element.
 */
package com.lorvitec.scheduler.message;

import com.lorvitec.cpit.messaging.message.Message;
import com.lorvitec.cpit.util.PropertiesTools;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;

import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SchedulerLogMessage extends Message
		implements XMLSerializable {

	
	private static final String SCHEDULER_ID = "schedulerId";
	private static final String	LOG = "log";
	private static final String	RESTART_LOG = "restartLog";
	private static final String	RESTART_ERR = "restartErr";
	private static final String ADDITIONAL_PROPS = "additionalProps";
	
	private static final String COMMAND_ID = "commandId";
	
	public static final int SCHEDULER_LOG_LINE_NUMBER = 50;   
	
	private static final long serialVersionUID = 1L;


	
	private Integer schedulerId; 
	
	//ID of Agent command that originated this SchedulerLogMessage. If it's empty it means that the reply is due to an
	//automatic status request
	private String commandId; 
	
	private Vector<String> log;
	
	private Vector<String> restartLog;
	
	private Vector<String> restartErr;
	
	private Properties additionalProperties;
	
	public Integer getSchedulerId() {
		return schedulerId;
	}
	
	public void setSchedulerId(Integer schedulerId) {
		this.schedulerId = schedulerId;
	}
	
	/**
	 * A null or empty string, as StringTools.isEmpty judges it, leaves schedulerId null; other
	 * non-numeric text throws NumberFormatException.
	 */
	public void setSchedulerId(String schedulerId) {
		this.schedulerId = null;
		if (! StringTools.isEmpty(schedulerId) ) {
			this.schedulerId = Integer.parseInt(schedulerId);
		}
	}

	public void setAdditionalProperties(Properties addP) {
		additionalProperties = addP;
	}
	
	public Properties getAdditionalProperties() {
		return additionalProperties;
	}
	
	public String getCommandId() {
		return commandId;
	}
	
	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}
	
	public Vector<String> getLog() {
		return log;
	}
	
	public void setLog(Vector <String> l) {
		this.log = l;
	}
	
	public Vector<String> getRestartLog() {
		return restartLog;
	}
	
	public void setRestartLog(Vector <String> l) {
		this.restartLog = l;
	}
	
	public Vector<String> getRestartErr() {
		return restartErr;
	}
	
	public void setRestartErr(Vector <String> l) {
		this.restartErr = l;
	}
	
	/**
	 * The copy shares the same Vector instances as this message, so edits to a list in one show in
	 * the other. additionalProperties is not copied.
	 */
	public SchedulerLogMessage clone() {
		SchedulerLogMessage newTs = new SchedulerLogMessage();
		if (this.schedulerId != null) {
			newTs.setSchedulerId(this.schedulerId);
		}
		if (this.log != null) {
			newTs.setLog(this.log);
		}
		if (this.restartLog != null) {
			newTs.setRestartLog(this.restartLog);
		}
		if (this.restartErr != null) {
			newTs.setRestartErr(this.restartErr);
		}
		if (this.commandId != null) {
			newTs.setCommandId(this.commandId);
		}
		return newTs;
	}
	
	
	/**
	 * Keys start at 1 and follow list order, e.g. ["a","b"] becomes {"1"="a","2"="b"}. Properties
	 * rejects null values, so a null line makes put throw NullPointerException.
	 */
	private void appendVector(Document doc, Element e, Vector<String> vecttoadd, String element) {
		Properties ptosend = new Properties();
		int i=1;
		for (String st : vecttoadd) {
			ptosend.put(Integer.toString(i),st);
			i++;
		}
		CDATASection cdatasction = null;
		Element el2 = doc.createElement(element);
		cdatasction = doc.createCDATASection(PropertiesTools.toBase64String(ptosend));
		el2.appendChild(cdatasction);
		e.appendChild(el2);
	}
	
	
	public Element toXMLElement(Element father) {
		Document doc = father.getOwnerDocument();
		Element e = doc.createElement(this.getClass().getName());
		father.appendChild(e);
		
		XMLTools.setAttribute(e, SCHEDULER_ID, schedulerId);
		// Written only when set. On reading, a missing attribute comes back as an empty string,
		// not null.
		if (this.commandId != null) {
			XMLTools.setAttribute(e, COMMAND_ID, commandId);
		}
		if (this.log != null) {
			appendVector(doc, e, this.log, LOG);
		}
		if (this.restartLog != null) {
			appendVector(doc, e, this.restartLog, RESTART_LOG);
		}
		if (this.restartErr != null) {
			appendVector(doc, e, this.restartErr, RESTART_ERR);
		}
		
		if (this.additionalProperties != null) {
			CDATASection cdatasction = null;
			Element el2 = doc.createElement(ADDITIONAL_PROPS);
			cdatasction = doc.createCDATASection(PropertiesTools.toBase64String(this.additionalProperties));
			el2.appendChild(cdatasction);
			e.appendChild(el2);
			
		}
		return e;
	}
	
	/**
	 * Reads keys "1", "2" and so on up to the first missing one, so a gap ends the list:
	 * {"1"="a","3"="c"} yields just ["a"]. With no key "1" the result is an empty vector.
	 */
	private Vector<String> parseEncodedVector(String encoded ) {
		Properties receivedp = PropertiesTools.fromBase64String(encoded);
		Vector<String> toAdd = new Vector<String>();
		int i=1;
		String key = Integer.toString(i);
		String los = null;
		while ( (los = receivedp.getProperty(key)) != null ) {
			toAdd.add(los);
			i++;
			key = Integer.toString(i);
		}
		return toAdd;
	}

	public Object buildFromXMLElement(Element e) {
		this.setSchedulerId(e.getAttribute(SCHEDULER_ID));
		this.setCommandId(e.getAttribute(COMMAND_ID));
		String logencoded = null;
		NodeList nodes = e.getChildNodes();
		// Only direct children are scanned, and names are matched ignoring case. Each branch
		// decodes the value of the element's first child node, which toXMLElement makes the CDATA
		// section. If a name occurs twice, the later element wins.
		for (int n = 0; n < nodes.getLength(); n++) {
			Node node = nodes.item(n);
			if (LOG.equalsIgnoreCase(node.getNodeName())) {
				if ( (node != null) && (node.getFirstChild() != null))  {
					logencoded = node.getFirstChild().getNodeValue();
					this.log = parseEncodedVector(logencoded);
				}
			}
			if (RESTART_LOG.equalsIgnoreCase(node.getNodeName())) {
				if ( (node != null) && (node.getFirstChild() != null))  {
					logencoded = node.getFirstChild().getNodeValue();
					this.restartLog = parseEncodedVector(logencoded);
				}
			}
			if (RESTART_ERR.equalsIgnoreCase(node.getNodeName())) {
				if ( (node != null) && (node.getFirstChild() != null))  {
					logencoded = node.getFirstChild().getNodeValue();
					this.restartErr = parseEncodedVector(logencoded);
				}
			}
			if (ADDITIONAL_PROPS.equalsIgnoreCase(node.getNodeName())) {
				if ( (node != null) && (node.getFirstChild() != null))  {
					logencoded = node.getFirstChild().getNodeValue();
					// Unlike the line lists, an empty encoded value is skipped here, which leaves
					// additionalProperties at its previous value.
					if ( StringTools.notEmpty(logencoded)) {
						this.additionalProperties = PropertiesTools.fromBase64String(logencoded);
					}
				}
			}
		}
		
		
		
		return this;
	}
	
	
	/**
	 * Uses the Vector's own toString, so the output lists every log line, or shows "null" when no
	 * log was set.
	 */
	public String toString() {
		return "#" + this.getSchedulerId() + " --log-- " + this.log;
	}
	
}
