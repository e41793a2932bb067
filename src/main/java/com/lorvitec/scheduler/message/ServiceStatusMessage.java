/*
 * Extends ServiceStatus with routing data (scheduler, command and service ids) plus a message and
 * a numeric code. It serializes to XML in two layers: the superclass handles its own part first,
 * and this class then adds five attributes to the element it returns. Reading follows the same
 * order. There are two service ids: the inherited serviceid, set through setServiceid, and this
 * class's own serviceId field, and each is copied separately.
 */
package com.lorvitec.scheduler.message;

import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;
import com.lorvitec.scheduler.data.ServiceStatus;

import org.w3c.dom.Element;

/**Using class for message serialization between service and Admin
 */
public class ServiceStatusMessage extends ServiceStatus implements XMLSerializable {
	private static final String SCHEDULER_ID = "schedulerId";
	private static final String COMMAND_ID = "commandId";
	private static final String SERVICEID = "serviceId";
	private static final String MESSAGE = "message";
	private static final String CODEID = "codeId";
	
	private static final long serialVersionUID = 1L;
	
	private Integer schedulerId;
	private String commandId;
	private Integer serviceId;
	/**
	 * Defaults to 0, but setCode(String) with empty text, as read for a missing codeId attribute,
	 * replaces it with null.
	 */
	private Integer code=0;
	private String message;
	
	
	
	public Integer getSchedulerId() {
		return schedulerId;
	}
	public void setSchedulerId(Integer schedulerId) {
		this.schedulerId = schedulerId;
	}
	public void setSchedulerId(String schedulerId) {
		this.schedulerId = null;
		if(!StringTools.isEmpty(schedulerId)) this.schedulerId=Integer.parseInt(schedulerId);
	}	
	public Integer getServiceId() {
		return serviceId;
	}
	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}
	/**
	 * Unlike setSchedulerId(String), empty text leaves the current value untouched instead of
	 * clearing it.
	 */
	public void setServiceId(String serviceId) {
		if(!StringTools.isEmpty(serviceId)){
			this.serviceId = Integer.parseInt(serviceId);
		}
	}
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String msg) {
		this.message = msg;
	}
	
	public Integer getCode() {
		return code;
	}
	public void setCode(Integer code) {
		this.code = code;
	}
	public void setCode(String code) {
		this.code = null;
		if(!StringTools.isEmpty(code)){
			this.code = Integer.parseInt(code);
		}
	}
	
	public String getCommandId() {
		return commandId;
	}
	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}
	
	/**
	 * getServiceid() must be non-null, since intValue() on a null Integer throws
	 * NullPointerException. Status is copied only when set, while the run counts, start date and
	 * last-run values are copied as they are.
	 */
	public ServiceStatusMessage clone(){
		ServiceStatusMessage copy=new ServiceStatusMessage();
		copy.setServiceid(this.getServiceid().intValue());
		copy.setTs(this.getTs());
		if(this.getStatus()!=null)copy.setStatus(this.getStatus());		 
		copy.setServiceRun(this.getServiceRun());
		copy.setSaverRun(this.getSaverRun());
		copy.setStartDate(this.getStartDate());
		copy.setLastServiceRun(this.getLastServiceRun());
		copy.setLastSaverRun(this.getLastSaverRun());
		if(this.schedulerId!=null)copy.setSchedulerId(this.schedulerId);
		if(this.commandId!=null)copy.setCommandId(this.commandId);
		if(this.serviceId!=null)copy.setServiceId(this.serviceId);
		if(this.message!=null)copy.setMessage(this.message);
		if(this.code!=null)copy.setCode(this.code);
		return copy;
	}
	
	
	/********************************************************************************
	 * XML serialization
	 ********************************************************************************/
	public Element toXMLElement(Element father) {
		// Builds on the element returned by the superclass serializer, adding this class's
		// attributes after the superclass has written its own.
		Element e = super.toXMLElement(father);
		
		XMLTools.setAttribute(e,SCHEDULER_ID,schedulerId);
		XMLTools.setAttribute(e,COMMAND_ID,this.commandId);
		XMLTools.setAttribute(e,SERVICEID,this.serviceId);
		XMLTools.setAttribute(e, MESSAGE, this.message);
		XMLTools.setAttribute(e, CODEID, this.code);
		
		return e;
	}
	
	public Object buildFromXMLElement(Element e) {
		// Superclass fields are read first, then each of this class's attributes, where an absent
		// one arrives as an empty string.
		super.buildFromXMLElement(e);
		setSchedulerId(e.getAttribute(SCHEDULER_ID));
		setCommandId(e.getAttribute(COMMAND_ID));
		setMessage(e.getAttribute(MESSAGE));
		setServiceId(e.getAttribute(SERVICEID));
		setCode(e.getAttribute(CODEID));
		return this;
	}
	
	/**
	 * Copies serviceid, ts, status, run counts and last-run values, but not startDate, which clone
	 * does copy. schedulerId, commandId, serviceId, message and code keep their values. Status is
	 * copied even when null, and status.getServiceid() must be non-null.
	 */
	public void fillFromServiceStatus(ServiceStatus status){
		this.setServiceid(status.getServiceid().intValue());
		this.setTs(status.getTs());
		this.setStatus(status.getStatus());		 
		this.setServiceRun(status.getServiceRun());
		this.setSaverRun(status.getSaverRun());
		this.setLastServiceRun(status.getLastServiceRun());
		this.setLastSaverRun(status.getLastSaverRun());
	}
	
	
	
	public String toString(){
		return "#" + getServiceId() + " status:" + getStatus() + " ServiceRuns: "+ getServiceRun() + " SaverRuns: "+ getSaverRun() + " lastServiceRun:" + getLastServiceRun() + " || " + getMessage();
	}

}
