/*
 * Holds the ids of a scheduler, component and component type plus a timestamp, and writes them as
 * attributes of one element named after the class. Each Integer field has both an Integer setter
 * and a String setter. buildFromXMLElement feeds attribute strings to the String setters, so their
 * handling of empty strings decides what a missing attribute does.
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
 * Configurações do CSA Server
 * 
 * 
 */
public class SchedulerConfiguration 
		extends Message
		implements XMLSerializable {

	
	private static final long serialVersionUID = -1;
	
	
	private static final String TS = "TS";
	private static final String SCHEDULER_ID = "SCHEDULER_ID";
	private static final String COMPONENT_ID = "COMPONENT_ID";
	private static final String COMPONENTTYPE_ID = "COMPONENTTYPE_ID";
	
	// Link Server ID associado a mensagem	
	private Integer componentId; 
	
	private Integer componenttypeId; 
	private Integer schedulerId;
	
	// Timestamp da criação da mensagem.
	private Date ts = new Date();
	
	
	public Integer getSchedulerId() {
		return schedulerId;
	}

	public void setSchedulerId(Integer schedulerId) {
		this.schedulerId = schedulerId;
	}
	
	/**
	 * Clears the field first, so a null or empty string leaves schedulerId null; any other
	 * non-numeric text throws NumberFormatException from Integer.parseInt.
	 */
	public void setSchedulerId(String schedulerId) {
		this.schedulerId = null;
		if (schedulerId != null && !"".equals(schedulerId)){
			this.schedulerId = Integer.parseInt(schedulerId);
		}
		
	}

	public Integer getComponentId() {
		return componentId;
	}

	public void setComponentId(Integer componentId) {
		this.componentId = componentId;
	}
	
	/**
	 * Unlike setSchedulerId(String), a null or empty string leaves the current value untouched
	 * rather than clearing it; non-numeric text throws NumberFormatException.
	 */
	public void setComponentId(String componentId) {
		if (componentId != null && !"".equals(componentId)){
			this.componentId = Integer.parseInt(componentId);
		}
	}

	public Date getTs() {
		return ts;
	}

	public void setTs(Date ts) {
		this.ts = ts;
	}

	/**
	 * An empty string sets ts to null, replacing the creation-time default. This is what
	 * buildFromXMLElement does when the TS attribute is missing, since DOM getAttribute returns an
	 * empty string for an absent attribute.
	 */
	public void setTs(String ts) {
		if (ts == null || ts.length() == 0)
			this.ts = null;
		else
			this.ts = DateTools.toDate(ts);
	}

	public Integer getComponenttypeId() {
		return componenttypeId;
	}

	public void setComponenttypeId(Integer componenttypeId) {
		this.componenttypeId = componenttypeId;
	}
	
	public void setComponenttypeId(String componenttypeId) {
		if (componenttypeId != null && !"".equals(componenttypeId)){
			this.componenttypeId = Integer.parseInt(componenttypeId);
		}
	}


	/**
	 * The copy shares the same Date instance for ts, so mutating that Date through one object also
	 * changes the other.
	 */
	public SchedulerConfiguration clone() {
		SchedulerConfiguration newTs = new SchedulerConfiguration();
		newTs.setTs(this.ts);
		if (this.schedulerId != null) {
			newTs.setSchedulerId(this.schedulerId);
		}
		if (this.componentId != null) {
			newTs.setComponentId(this.componentId);
		}
		if (this.componenttypeId != null) {
			newTs.setComponenttypeId(this.componenttypeId);
		}
		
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
		XMLTools.setAttribute(e, COMPONENT_ID, componentId);
		XMLTools.setAttribute(e, COMPONENTTYPE_ID, componenttypeId);
		return e;
	}

	/**
	 * Fills this instance in place and returns it. Missing attributes clear schedulerId and ts but
	 * keep any earlier componentId and componenttypeId.
	 */
	public Object buildFromXMLElement(Element e) {
		this.setSchedulerId(e.getAttribute(SCHEDULER_ID));
		this.setTs(e.getAttribute(TS));
		this.setComponentId(e.getAttribute(COMPONENT_ID));
		this.setComponenttypeId(e.getAttribute(COMPONENTTYPE_ID));
		return this;
	}
	
	
	
	
	
}
