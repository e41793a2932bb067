/*
 * Holds one status snapshot of a scheduler and round-trips it through a DOM element. toXMLElement
 * writes each field as an attribute of a new child element. buildFromXMLElement reads the same
 * keys back through the String setter overloads, which turn empty text into null for dates and
 * numbers. The typed overloads serve code that fills the object directly.
 */
package com.lorvitec.scheduler.message;

import com.lorvitec.cpit.messaging.message.Message;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SchedulerStatusMessage extends Message implements XMLSerializable {
	private static final long serialVersionUID = -5202105136079151242L;
	
	private static final String RUNNING = "RUNNING";
	private static final String STATUS = "STATUS";
	private static final String MESSAGE = "MESSAGE";
	private static final String LASTPOLL = "LASTPOLL";
	private static final String TS = "TS";
	private static final String SCHEDULER_ID = "SCHEDULER_ID";
	private static final String HOSTNAME = "HOSTNAME";
	private static final String IP = "IP";
	private static final String STARTDATE = "STARTDATE";
	private static final String COMMANDID = "COMMANDID";
	
	public static final String OK_STATUS="OK";
	public static final String WARNING_STATUS="WARNING";
	public static final String ERROR_STATUS="ERROR";
	
	private Integer schedulerId;
	/**
	 * Stamped with the creation time, so a message that is never given a timestamp still carries
	 * one; setTs(String) with null or empty text replaces it with null.
	 */
	private Date ts = new Date();
	private Date lastPoll;
	private String status;
	private String message;
	private Integer runningTask;
	private String hostname;
	private String ipaddress;
	private Date startDate;
	private String commandId;
	
	
	public String getIpaddress() {
		return ipaddress;
	}
	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}
	public Integer getSchedulerId() {
		return schedulerId;
	}
	public void setSchedulerId(Integer schedulerId) {
		this.schedulerId = schedulerId;
	}
	/**
	 * Used when reading XML: null or empty text clears the id. Any other text must be a decimal
	 * integer or Integer.parseInt throws NumberFormatException; for example "42" gives 42.
	 */
	public void setSchedulerId(String schedulerId) {
		this.schedulerId = null;
		if(schedulerId!=null && !"".equals(schedulerId)) this.schedulerId=Integer.parseInt(schedulerId);
	}	
	public Date getTs() {
		return ts;
	}
	public void setTs(Date ts) {
		this.ts = ts;
	}
	/**
	 * Null or empty text sets ts to null rather than keeping the construction time; other text is
	 * parsed by DateTools.toDate, in whatever format it expects.
	 */
	public void setTs(String ts) {
		if(ts!=null && ts.length()!=0){
			this.ts = DateTools.toDate(ts);
		}else{
			this.ts=null;
		}		
	}
	
		
	public String getCommandId() {
		return commandId;
	}
	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}
	public Date getLastPoll() {
		return lastPoll;
	}
	public void setLastPoll(Date ts) {
		this.lastPoll = ts;
	}
	public void setLastPoll(String ts) {
		if(ts!=null && ts.length()!=0){
			this.lastPoll = DateTools.toDate(ts);
		}else{
			this.lastPoll=null;
		}		
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String msg) {
		this.message = msg;
	}
	public Integer getRunningTask() {
		return runningTask;
	}
	public void setRunningTask(Integer runningTask) {
		this.runningTask = runningTask;
	}
	public void setRunningTask(String runningTask) {
		if(runningTask!=null && runningTask.length()!=0){
			this.runningTask = Integer.parseInt(runningTask);
		}else{
			this.runningTask=null;
		}				
	}
	
	public void setHostname(String host){
		this.hostname=host;
	}
	public String getHostname(){
		return this.hostname;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public void setStartDate(String startDate) {
		if(!StringTools.isEmpty(startDate))
			this.startDate = DateTools.toDate(startDate);
		else
			this.startDate=null;
	}
	
	/**
	 * Copies only ts, schedulerId, status, runningTask, message and commandId; lastPoll, hostname,
	 * ipaddress and startDate stay null in the copy. ts is passed by reference, so both objects
	 * share the same Date instance. A null ts still goes to the Date overload because the
	 * argument's static type is Date.
	 */
	public SchedulerStatusMessage clone(){
		SchedulerStatusMessage copy=new SchedulerStatusMessage();
		copy.setTs(this.ts);
		if(this.schedulerId!=null) copy.setSchedulerId(this.schedulerId);
		if(this.status!=null) copy.setStatus(this.status);
		if(this.runningTask!=null) copy.setRunningTask(this.runningTask);
		if(this.message!=null) copy.setMessage(this.message);
		if(this.commandId!=null) copy.setCommandId(this.commandId);
		return copy;
	}
	/********************************************************************************
	 * XML serialization
	 ********************************************************************************/
	
	@Override
	public Element toXMLElement(Element father) {
		Document doc = father.getOwnerDocument();
		// The element is named after the runtime class, so a subclass writes a differently named
		// element; it is appended to father before the attributes are set.
		Element e = doc.createElement(this.getClass().getName());
		father.appendChild(e);
		
		XMLTools.setAttribute(e,SCHEDULER_ID,schedulerId);
		XMLTools.setAttribute(e,TS,ts);
		XMLTools.setAttribute(e,STATUS,status);
		XMLTools.setAttribute(e,MESSAGE,message);
		XMLTools.setAttribute(e,RUNNING,runningTask);
		XMLTools.setAttribute(e,HOSTNAME,hostname);
		XMLTools.setAttribute(e,LASTPOLL,lastPoll);
		XMLTools.setAttribute(e,STARTDATE,startDate);
		XMLTools.setAttribute(e, COMMANDID, commandId);
		if(this.ipaddress!=null)XMLTools.setAttribute(e, IP, ipaddress);
				
		return e;
	}
	
	/**
	 * DOM getAttribute returns an empty string for an absent attribute, so numbers and dates read
	 * as null, while status, message, hostname and commandId become empty strings rather than
	 * null.
	 */
	@Override
	public Object buildFromXMLElement(Element e) {
		setSchedulerId(e.getAttribute(SCHEDULER_ID));
		setTs(e.getAttribute(TS));
		setRunningTask(e.getAttribute(RUNNING));
		setStatus(e.getAttribute(STATUS));
		setMessage(e.getAttribute(MESSAGE));
		setLastPoll(e.getAttribute(LASTPOLL));
		setHostname(e.getAttribute(HOSTNAME));
		setStartDate(e.getAttribute(STARTDATE));
		setCommandId(e.getAttribute(COMMANDID));
		if(e.getAttribute(IP)!=null)
			setIpaddress(e.getAttribute(IP));
		return this;
	}

}
