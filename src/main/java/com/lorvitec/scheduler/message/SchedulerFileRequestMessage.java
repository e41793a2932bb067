/*
 * Describes a file request for a scheduler: a command, a type, local and remote paths, the target
 * scheduler id and a timestamp. toXMLElement writes these as attributes of one element named after
 * the class, and skips each of the four string fields that is null. buildFromXMLElement reads the
 * attributes back through the setters into this same instance.
 */
package com.lorvitec.scheduler.message;

import com.lorvitec.cpit.messaging.message.Message;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Comando para o CSA Server
 * 
 * 
 */
public class SchedulerFileRequestMessage 
		extends Message
		implements XMLSerializable {

	
	private static final long serialVersionUID = -1;
	
	private static final String REMOTEPATH = "REMOTEPATH";
	private static final String LOCALPATH = "LOCALPATH";
	private static final String COMMAND = "COMMAND";
	private static final String TS = "TS";
	private static final String TYPE = "TYPE";
	private static final String SCHEDULER_ID = "SCHEDULER_ID";
	
	public static final String CMD_SEND = "SEND";
	
	public static final String GENERIC_TYPE = "GENERIC";
	public static final String ETL_MOD_TYPE = "ETL_MOD";
	
	
	// Timestamp da criação da mensagem.
	private Date ts = new Date();
	
	//Comando a ser executado.
	private String command;
	
	/**
	 * Defaults to GENERIC_TYPE, but buildFromXMLElement overwrites it with an empty string when
	 * the TYPE attribute is absent.
	 */
	private String type = GENERIC_TYPE;
	
	// Local path
	private String localpath;
	
	// Remote path
	private String remotepath;
	
	// Id do servidor associado
	private Integer schedulerId;
		
	public Integer getSchedulerId() {
		return schedulerId;
	}

	public void setSchedulerId(Integer schedulerId) {
		this.schedulerId = schedulerId;
	}
	
	/**
	 * There is no empty check here, and Integer.parseInt throws NumberFormatException on null or
	 * empty text. buildFromXMLElement therefore needs a numeric SCHEDULER_ID attribute.
	 */
	public void setSchedulerId(String schedulerId) {
		this.schedulerId = Integer.parseInt(schedulerId);
	}

	public Date getTs() {
		return ts;
	}

	public void setTs(Date ts) {
		this.ts = ts;
	}

	public void setTs(String ts) {
		if (ts == null || ts.length() == 0)
			this.ts = null;
		else
			this.ts = DateTools.toDate(ts);
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getLocalpath() {
		return localpath;
	}

	public void setLocalpath(String localpath) {
		this.localpath = localpath;
	}
	
	public String getRemotepath() {
		return remotepath;
	}

	public void setRemotepath(String remotepath) {
		this.remotepath = remotepath;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Copies only ts, schedulerId and type. command, localpath and remotepath stay null in the
	 * copy, and ts is the same Date instance.
	 */
	public SchedulerFileRequestMessage clone() {
		SchedulerFileRequestMessage newTs = new SchedulerFileRequestMessage();
		newTs.setTs(this.ts);
		if (this.schedulerId != null) {
			newTs.setSchedulerId(this.schedulerId);
		}
		newTs.setType(this.type);
		
		return newTs;
	}

	/* (non-Javadoc)
	 * @see com.lorvitec.cpit.xmlser.XMLSerializable#toXMLElement(org.w3c.dom.Element)
	 */
	public Element toXMLElement(Element father) {
		Document doc = father.getOwnerDocument();
		Element e = doc.createElement(this.getClass().getName());
		father.appendChild(e);
		XMLTools.setAttribute(e, SCHEDULER_ID, schedulerId);
		XMLTools.setAttribute(e, TS, ts);

		// Null strings are left out of the element, so reading it back gives empty strings for
		// those fields rather than null.
		if (command != null)
			XMLTools.setAttribute(e, COMMAND, command);
		if (localpath != null)
			XMLTools.setAttribute(e, LOCALPATH, localpath);	
		if (remotepath != null)
			XMLTools.setAttribute(e, REMOTEPATH, remotepath);
		if (type != null)
			XMLTools.setAttribute(e, TYPE, type);
		return e;
	}

	public Object buildFromXMLElement(Element e) {
		this.setSchedulerId(e.getAttribute(SCHEDULER_ID));
		this.setTs(e.getAttribute(TS));
		// getAttribute yields an empty string for a missing attribute, so a field that was null
		// before writing becomes "" after a round trip.
		this.setCommand(e.getAttribute(COMMAND));		
		this.setLocalpath(e.getAttribute(LOCALPATH));		
		this.setRemotepath(e.getAttribute(REMOTEPATH));
		this.setType(e.getAttribute(TYPE));
		return this;
	}
	
	
}
