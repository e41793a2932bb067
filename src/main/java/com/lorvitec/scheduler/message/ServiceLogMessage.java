package com.lorvitec.scheduler.message;

import com.lorvitec.cpit.messaging.message.Message;
import com.lorvitec.cpit.messaging.message.MessageUtils;
import com.lorvitec.cpit.util.PropertiesTools;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Using class for message serialization between service and Admin
 *
 */
public class ServiceLogMessage extends Message implements XMLSerializable {

	private static final String SCHEDULER_ID = "schedulerId";
	private static final String COMMAND_ID = "commandId";
	private static final String SERVICEID = "serviceId";
	private static final String LOG_LINES = "logLines";
	private static final String LOG = "log";
	
	private static final String TS = "ts";
	private static final String TYPE = "type";
	private static final String MESSAGE = "message";
	
	/**
	 * Groups are 1 = timestamp to the second, 2 = level word, 3 = text after any spaces or dashes.
	 * The comma and milliseconds are required but discarded. For example, "2015-03-07 02:54:20,139
	 * INFO - service being run" gives "2015-03-07 02:54:20", "INFO" and "service being run".
	 */
	public static final Pattern LOG_PATTERN =
			Pattern.compile("\\s*(\\d{4}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}),[0-9]*\\s+([a-zA-Z]+)[\\s\\-]*\\s(.*)");
	
	/**
	 * number of logs taken for service and saver
	 */
	public static final int SERVICE_LOG_LINE_NUMBER = 500;

 

	private static final long serialVersionUID = 1L;

	private Integer schedulerId;
	private String commandId;
	private Integer serviceId;
	private Integer logLines;
	private Vector<String> log;

	public Integer getSchedulerId() {
		return schedulerId;
	}

	public void setSchedulerId(Integer schedulerId) {
		this.schedulerId = schedulerId;
	}

	public void setSchedulerId(String schedulerId) {
		this.schedulerId = null;
		if (!StringTools.isEmpty(schedulerId)) {
			this.schedulerId = Integer.parseInt(schedulerId);
		}
	}

	public Integer getServiceId() {
		return serviceId;
	}

	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * Null or empty input leaves the previous id unchanged, unlike setSchedulerId(String), which
	 * clears it.
	 */
	public void setServiceId(String serviceId) {
		if (!StringTools.isEmpty(serviceId)) {
			this.serviceId = Integer.parseInt(serviceId);
		}
	}

	public Vector<String> getLog() {
		return log;
	}

	/**
	 * Stores the given Vector itself and sets logLines to its size. Null leaves log as it was but
	 * sets logLines to 0.
	 */
	public void setLog(Vector<String> log) {
		if (log != null) {
			this.log = log;
			this.logLines = log.size();
		} else { 
			logLines = 0;
		}
	}

	public Integer getLogLines() {
		return logLines;
	}

	public void setLogLines(Integer logLines) {
		this.logLines = logLines;
	}

	/**
	 * Null or empty input, as read for a message sent without a log, leaves the previous value
	 * unchanged. Non-numeric text throws NumberFormatException.
	 */
	public void setLogLines(String logLines) {
		if (!StringTools.isEmpty(logLines)) {
			this.logLines = Integer.parseInt(logLines);
		}
	}

	public String getCommandId() {
		return commandId;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}

 
	/**
	 * The copy shares the same Vector, and its logLines is recomputed from that Vector's size.
	 */
	public ServiceLogMessage clone() {
		ServiceLogMessage copy = new ServiceLogMessage();
		if (this.schedulerId != null)
			copy.setSchedulerId(this.schedulerId);
		if (this.commandId != null)
			copy.setCommandId(this.commandId);
		if (this.serviceId != null)
			copy.setServiceId(this.serviceId);
		if (this.log != null)
			copy.setLog(this.log);
		return copy;
	}

	/**
	 * XML serialization
	 * 
	 * @param father the element the new element is appended to
	 * @return the created element
	 */
	public Element toXMLElement(Element father) {
		Document doc = father.getOwnerDocument();
		Element e = doc.createElement(this.getClass().getName());
		father.appendChild(e);

		XMLTools.setAttribute(e, SCHEDULER_ID, schedulerId);
		XMLTools.setAttribute(e, COMMAND_ID, this.commandId);
		XMLTools.setAttribute(e, SERVICEID, this.serviceId);
		XMLTools.setAttribute(e, LOG_LINES, this.logLines);
		if (this.log != null) {
			// Properties is a Hashtable, so a null entry in log makes put throw
			// NullPointerException.
			Properties ptosend = new Properties();
			int i = 1;
			for (String st : this.log) {
				// Keys run from "1" to "n", matching the 1-based read loop in buildFromXMLElement.
				ptosend.put("" + i, st);
				i++;
			}
			CDATASection cdatasction = null;
			Element el2 = doc.createElement(LOG);
			cdatasction = doc.createCDATASection(PropertiesTools.toBase64String(ptosend));
			el2.appendChild(cdatasction);
			e.appendChild(el2);
		}
		return e;
	}

	@Override
	public Object buildFromXMLElement(Element e) {
		setSchedulerId(e.getAttribute(SCHEDULER_ID));
		setCommandId(e.getAttribute(COMMAND_ID));
		setServiceId(e.getAttribute(SERVICEID));
		setLogLines(e.getAttribute(LOG_LINES));
		// Only the first child node is read, so the log element must come first. No child, or a
		// log element with no content, leaves log unchanged.
		Node loge=e.getFirstChild();
		if(loge==null || loge.getFirstChild()==null) return this;
			String log=loge.getFirstChild().getNodeValue();
			Properties receivedp = PropertiesTools.fromBase64String(log);
			this.log = new Vector<String>();
			// Reads at most logLines entries. With logLines 500 and 3 entries it reads 3. With
			// logLines 2 and 3 entries it reads only "1" and "2".
			int lines = Math.min(this.logLines, receivedp.size());
			for (int i = 1; i < lines + 1; i++) {
				String los = (String) receivedp.get("" + i);
				this.log.add(los);
			}
			
		return this;
	}
	
	/**
	 * Convert log strings to an array of maps.  Each map represents a log with the keys:
	 * <pre>
	 *    ts:  Date
	 *    type: log type (INFO, WARN, ERROR, etc.)
	 *    message: text of the log message
	 * </pre>
	 * This method does the right thing if the log array is null or empty.  It will return
	 * a log list that is empty.
	 * 
	 * The logs come in the format:
	 * <pre>
	 * 2015-03-07 02:54:20,139   INFO - service being run
	 * </pre>
	 * which are parsed to extract the timestamp, type, and message.
	 * 
	 * If the logs do not match the format, `groupWithPrevious` allows a log
	 * to be considered a continuation of the previous (if there is one).  Otherwise the
	 * Non matching log line will be considered a separate entry.
	 */
	public static List<Map<String, Object>> buildLogMap(Vector<String> vlog) {
		return buildLogMap(vlog, false);
	}
	
	/**
	 * Convert log strings to an array of maps.  Each map represents a log with the keys:
	 * <pre>
	 *    ts:  Date
	 *    type: log type (INFO, WARN, ERROR, etc.)
	 *    message: text of the log message
	 * </pre>
	 * This method does the right thing if the log array is null or empty.  It will return
	 * a log list that is empty.
	 * 
	 * The logs come in the format:
	 * <pre>
	 * 2015-03-07 02:54:20,139   INFO - service being run
	 * </pre>
	 * which are parsed to extract the timestamp, type, and message.
	 * 
	 * If the logs do not match the format, `groupWithPrevious` allows a log
	 * to be considered a continuation of the previous (if there is one).  Otherwise the
	 * Non matching log line will be considered a separate entry.
	 */
	public static List<Map<String, Object>> buildLogMap(Vector<String> vlog, boolean groupWithPrevious) {
		if (vlog == null || vlog.size() == 0) {
			return new ArrayList<Map<String, Object>>();
		}
		
		List<Map<String, Object>> logList = new ArrayList<>();
		Map<String, Object> logMap = null;
		String message = null;
		String type = null;

		for (String log: vlog) {
			Matcher m = LOG_PATTERN.matcher(log);
			boolean matches = m.matches();
			
			/*
			 * If this log doesn't match and we are adding to previous, then add this to the message.
			 * if there is nothing to previous, then create a new gap filler
			 * 
			 * continue
			 */
			if (!matches && groupWithPrevious) {
				// An unmatched line joins the previous entry only if that entry came from a
				// matching line, meaning it has a type and a ts. Empty continuation lines are
				// dropped.
				if (logMap != null && StringTools.notEmpty((String)logMap.get(TYPE)) && logMap.get(TS) != null) {
					if (StringTools.notEmpty(log)) {
						logMap.put(MESSAGE, logMap.get(MESSAGE) + "\n" + log);
					}
					continue;
				}
				// Otherwise the line becomes a standalone entry with only a message. logMap is
				// reset so the next unmatched line cannot attach to it.
				logMap = new HashMap<String, Object>();
				logMap.put(MESSAGE, log);
				logList.add(logMap);
				logMap = null;
				continue;
			}
			
			/*
			 * If the last logMap is valid, then save it and create a new one
			 * 
			 * create a logMap
			 * set message, ts, type under circumstances
			 * add logMap to logList
			 */
			if (logMap != null) {
				// An entry is listed only when the next entry starts, so continuation lines can
				// still be appended to it.
				logList.add(logMap);
				logMap = null;
			}
			logMap = new HashMap<String, Object>();
			message = null;
			type = null;
			
			if (matches) {
				// The timestamp is parsed to the second. Entries built below always carry TYPE and
				// MESSAGE, but TS only when the line matched.
				logMap.put(TS, DateTools.toDate(m.group(1), "yyyy-MM-dd HH:mm:ss"));
				message = m.group(3);
				type = m.group(2);
			} else {
				message = log;
			}
			if (message == null) {
				message = "";
			}
			if (type == null) {
				type = "";
			}
			// Upper-cased so "info" and "INFO" compare equal. Unmatched lines get an empty type.
			logMap.put(TYPE, type.toUpperCase());
			logMap.put(MESSAGE, message);
		}
		
		/*
		 * Put the last map back into the list
		 */
		if (logMap != null) {
			logList.add(logMap);
		}
		
		return logList;
	}
	
	
	/**
	 * Take the logs from a ServiceLogMessage and create a logMap
	 * out of them.
	 */
	public static List<Map<String, Object>> buildLogMap(Message lm) {
		return buildLogMap(lm, false);
	}
	
	
	/**
	 * Take the logs from a ServiceLogMessage and create a logMap
	 * out of them.  If you have multi-line logs, then they will be attached to
	 * the initial line.
	 */
	public static List<Map<String, Object>> buildLogMap(Message lm, boolean groupWithPrevious) {
		// Any other Message type, including null, yields an empty list.
		if (lm instanceof ServiceLogMessage) {
			return buildLogMap(((ServiceLogMessage)lm).getLog(), groupWithPrevious);
		}
		return new ArrayList<Map<String, Object>>();
	}

 
	public String toString(){
		return "#" + getServiceId() + " --log-- " + log;
	}
	
	
 
	public static void main(String[] args) throws Exception{
		ServiceLogMessage m = new ServiceLogMessage();
		m.setServiceId(22);
		m.setSchedulerId(33);
		Vector<String> aa = new Vector<String>();
		aa.add("aaaa");
		aa.add("zzzzzzz");
		aa.add("dd");
		aa.add("bbhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh");
		m.setLog(aa);
		
		String h = MessageUtils.prepareTextForSending(m);
		System.out.println(h);
		
		ServiceLogMessage yy = (ServiceLogMessage) MessageUtils.readMessageFromReceived(h);
		
		System.out.println(yy.getLog());
	}

}
