/*
 * Carries the outcome of one scheduler task run and converts it to and from a DOM element. The run
 * data covers ids, exit status, status, start date, simulation and audit flags, audit statistics,
 * extra properties and captured log entries. toXMLElement writes the scalar fields as attributes
 * and each map as a base64-encoded Properties inside a CDATA child element. Log entries are split
 * into four parallel Properties keyed by the same sequence number. buildFromXMLElement reverses
 * this on an existing instance, rebuilding the entries in sequence order. Both methods depend on
 * the same name constants below, so those strings define the XML format.
 */
package com.lorvitec.scheduler.message;

import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.messaging.message.Message;
import com.lorvitec.cpit.util.PropertiesTools;
import com.lorvitec.cpit.util.list.LimitedSizeLinkedList;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TaskRunMessage extends Message implements XMLSerializable
{
	private static final String SCHEDULER_ID = "schedulerId";
	private static final String TASKID = "taskId";
	/**
	 * These strings are spelled as they stand and are used on both the writing and the reading
	 * side; changing one changes the XML that any reader of these messages must match.
	 */
	private static final String EXITSTATUS = "exitStaus";
	private static final String STATUS = "status";
	
	private static final String STARTDATE = "startdate";
	private static final String SIMULATION ="simaulation";
	private static final String AUDITSTATS = "audtStats";
	private static final String TASKEXECREQID = "taskexecreqid";
	private static final String ADDITIONALPROPS = "additionalProps";
	
	/**
	 * Names of the four child elements that together hold the log entries, one Properties per
	 * entry field, all keyed by the same sequence number.
	 */
	private static final String ILOG_TS="ILOG_TS";
	private static final String ILOG_LEVEL="ILOG_LEVEL";
	private static final String ILOG_MESSAGE="ILOG_MESSAGE";
	private static final String ILOG_ECODE="ILOG_ECODE";
	
	private static final String SAVEADUDITSTATS="saveAuditStats";
	
	private static final long serialVersionUID = 1L;

	private Integer taskId;
	private Integer schedulerId;
	private String exitStatus;
	
	private String status;
	
	private Integer  taskexecreqid;
	
	/** indica si la task fue corrida en un simulacion */  
	private boolean runningInSimulation;
	
	/**
	 * A null map here means toXMLElement writes no child element for it, and buildFromXMLElement
	 * then leaves the field as it was.
	 */
	private HashMap<String, String > auditStats;
	private HashMap<String, String > additionalPropertiesToSave;
	
	/** Logs */
	private LimitedSizeLinkedList<Logger.InnerLogEntry> logentries;
	
	private Date startDate;
	
	/** indica si hay que guardar las discovered properties al finalizar la tarea de forma **/
	private boolean auditDiscoveredStatistics;
	
	public TaskRunMessage()
	{
		// This default matters on read, because buildFromXMLElement overwrites it only when the
		// saveAuditStats attribute is present and non-empty.
		auditDiscoveredStatistics=false;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	/**
	 * A null or empty string clears the date; any other text is parsed by DateTools.toDate.
	 */
	public void setStartDate(String ts) {
		if (StringTools.notEmpty(ts))
		{
			this.startDate =DateTools.toDate(ts);		
		}else
		{
			this.startDate =null;
		}
	}
	
	
	public Integer getTaskId() {
		return taskId;
	}
	public void setTaskId(Integer taskId) {
		this.taskId = taskId;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException on empty or non-numeric text. DOM getAttribute
	 * returns an empty string for a missing attribute, so an element without taskId makes
	 * buildFromXMLElement throw here.
	 */
	public void setTaskId(String taskId) {
		this.taskId = Integer.parseInt(taskId);
	}
	
	public Integer getSchedulerId() {
		return schedulerId;
	}

	public void setSchedulerId(String schedulerId) {
		// Reset first so that an empty string leaves the id null instead of keeping a previous
		// value.
		this.schedulerId = null;
		
		if (!StringTools.isEmpty(schedulerId))
		{
			this.schedulerId = Integer.parseInt(schedulerId);
		}
	}
	
	public void setSchedulerId(Integer schedulerId)
	{
		this.schedulerId=schedulerId;
	}

	public String getExitStatus() {
		return exitStatus;
	}
	public void setExitStatus(String exitStatus) {
		this.exitStatus = exitStatus;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isRunningInSimulation() {
		return runningInSimulation;
	}

	public void setRunningInSimulation(boolean runningInSimulation) {
		this.runningInSimulation = runningInSimulation;
	}
	
	public HashMap<String, String> getAuditStats() {
		return auditStats;
	}

	public void setAuditStats(HashMap<String, String> auditStats) {
		this.auditStats = auditStats;
	}
	
	public LimitedSizeLinkedList<Logger.InnerLogEntry> getLogentries() {
		return logentries;
	}

	public void setLogentries(LimitedSizeLinkedList<Logger.InnerLogEntry> logentries) {
		this.logentries = logentries;
	}
	
	


	public HashMap<String, String> getAdditionalPropertiesToSave() {
		return additionalPropertiesToSave;
	}

	public void setAdditionalPropertiesToSave(
			HashMap<String, String> auditionalPropertiesToSave) {
		this.additionalPropertiesToSave = auditionalPropertiesToSave;
	}

	public Integer getTaskexecreqid() {
		return taskexecreqid;
	}

	public void setTaskexecreqid(Integer taskexecreqid) {
		this.taskexecreqid = taskexecreqid;
	}
	
	public void setTaskexecreqid(String taskexecreqid) {
		// Unlike setSchedulerId, empty input leaves the current value untouched rather than
		// clearing it.
		if (StringTools.notEmpty(taskexecreqid))
		{
			this.taskexecreqid = Integer.parseInt(taskexecreqid);
		}
	}
	
	public void setSaveAuditStatistics(boolean audit)
	{
		this.auditDiscoveredStatistics = audit;
	}
	
	public boolean isSaveAuditStatistics()
	{
		return this.auditDiscoveredStatistics;  
	}

	public Element toXMLElement(Element father) {
		 				
		Document doc = father.getOwnerDocument();
		// The element is named after the runtime class name and attached to father before it is
		// filled, so it already sits in the tree while its attributes and children are added.
		Element e = doc.createElement(this.getClass().getName());
		father.appendChild(e);
		
		XMLTools.setAttribute(e,SCHEDULER_ID,schedulerId);
		
		XMLTools.setAttribute(e,TASKID,taskId);
		XMLTools.setAttribute(e,EXITSTATUS,exitStatus);
		
		XMLTools.setAttribute(e,STATUS,status);
		XMLTools.setAttribute(e,STARTDATE,this.startDate);
		
		XMLTools.setAttribute(e,SAVEADUDITSTATS,this.auditDiscoveredStatistics);
		
		
		// When the id is null no attribute is written; the reader then gets an empty string, and
		// setTaskexecreqid keeps whatever the target instance already held.
		if (this.taskexecreqid!=null)
		{
			XMLTools.setAttribute(e,TASKEXECREQID,this.taskexecreqid);
		}
		
		// Written as "true" or "false". On read, Boolean.parseBoolean gives false for anything but
		// "true" in any letter case.
		XMLTools.setAttribute(e,SIMULATION,Boolean.toString(runningInSimulation));
		
		if (auditStats!=null)
		{
			// The map is copied into a Properties so PropertiesTools can encode it. Properties is
			// a Hashtable, so a null key or value in the map throws NullPointerException here.
			Properties ptosend =new Properties();
			
			for(String st:auditStats.keySet())
			{
				ptosend.put(st, auditStats.get(st));
			}
			
			//Guardar como un Property encoded en base64
			CDATASection cdatasction=null;
			Element el2 = doc.createElement(AUDITSTATS);
			cdatasction = doc.createCDATASection(PropertiesTools.toBase64String(ptosend));
			el2.appendChild(cdatasction);
			e.appendChild(el2);
		}
		

		
		if (additionalPropertiesToSave!=null)
		{
			Properties ptosend =new Properties();
			
			for(String st:additionalPropertiesToSave.keySet())
			{
				ptosend.put(st, additionalPropertiesToSave.get(st));
			}
			
			//Guardar como un Property encoded en base64
			CDATASection cdatasction=null;
			Element el2 = doc.createElement(ADDITIONALPROPS);
			cdatasction = doc.createCDATASection(PropertiesTools.toBase64String(ptosend));
			el2.appendChild(cdatasction);
			e.appendChild(el2);
		}
		
		//guarda los logentries devueltos
		if (logentries!=null)
		{
			
			Properties ptosendTS =new Properties();
			Properties ptosendLEVEL =new Properties();
			Properties ptosendMESSAGE =new Properties();
			Properties ptosendECODE =new Properties();
			// Entries are numbered in list order from zero; with three entries the keys are "0",
			// "1" and "2" in all four Properties.
			int sequence=0;
			//recorrer el array y crear 4 properties
			for(Logger.InnerLogEntry ilog:logentries)
			{
				String key= Integer.toString(sequence);
				
				ptosendTS.put(key, Long.toString(ilog.ts));
				ptosendLEVEL.put(key, ilog.level);
				ptosendMESSAGE.put(key, ilog.message);
				//el ECODE es opcional
				if (ilog.ecode!=null)
				{
					// An entry without an error code gets no key in ptosendECODE at all, and the
					// reader turns that missing key back into a null ecode.
					ptosendECODE.put(key, ilog.ecode.getErrorCode());
				}
				sequence=sequence+1;
			}
			
			//Guardar como un Property encoded en base64
			CDATASection cdatasction=null;
			Element el2 = doc.createElement(ILOG_TS);
			cdatasction = doc.createCDATASection(PropertiesTools.toBase64String(ptosendTS));
			el2.appendChild(cdatasction);
			e.appendChild(el2);
			
			
			el2 = doc.createElement(ILOG_LEVEL);
			cdatasction = doc.createCDATASection(PropertiesTools.toBase64String(ptosendLEVEL));
			el2.appendChild(cdatasction);
			e.appendChild(el2);
			
			el2 = doc.createElement(ILOG_MESSAGE);
			cdatasction = doc.createCDATASection(PropertiesTools.toBase64String(ptosendMESSAGE));
			el2.appendChild(cdatasction);
			e.appendChild(el2);
			
			// The ECODE element is written even when no entry has a code, so a reader always finds
			// all four log elements together.
			el2 = doc.createElement(ILOG_ECODE);
			cdatasction = doc.createCDATASection(PropertiesTools.toBase64String(ptosendECODE));
			el2.appendChild(cdatasction);
			e.appendChild(el2);
			
		}
		
		
		return e;
	}

	/**
	 * Fills this instance, not a new one, and returns it. Attributes are read first, then child
	 * elements are matched by node name.
	 */
	public Object buildFromXMLElement(Element e) {

		
		this.setSchedulerId(e.getAttribute(SCHEDULER_ID));
		this.setTaskexecreqid(e.getAttribute(TASKEXECREQID));
		
		this.setTaskId(e.getAttribute(TASKID));
		this.setExitStatus(e.getAttribute(EXITSTATUS));
		this.setStatus(e.getAttribute(STATUS));
		
		this.setStartDate(e.getAttribute(STARTDATE));
		this.setRunningInSimulation(Boolean.parseBoolean(e.getAttribute(SIMULATION)));
		
		// The guard keeps the constructor default of false when the attribute is absent.
		if (StringTools.notEmpty(e.getAttribute(SAVEADUDITSTATS)))
		{
			this.setSaveAuditStatistics(Boolean.parseBoolean(e.getAttribute(SAVEADUDITSTATS)));
		}
		
		//recupera los logentries devueltos
		Properties ptosendTS =null;
		Properties ptosendLEVEL =null;
		Properties ptosendMESSAGE =null;
		Properties ptosendECODE=null;
		
		NodeList nodes = e.getChildNodes();	
		// Children with other names are skipped. If an element name appears twice, the later one
		// replaces the earlier result.
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node n = nodes.item(i);
			if (AUDITSTATS.equals(n.getNodeName()))
			{
				//Lee la propiedad encoded en base 64
				Properties receivedp = PropertiesTools.fromBase64String(n.getFirstChild().getNodeValue());
				// A fresh map replaces any map the instance already held. The element's first
				// child is expected to be the CDATA text written by toXMLElement.
				auditStats = new HashMap<String, String>();
				
				Enumeration <Object> en = receivedp.keys();
				while(en.hasMoreElements())
				{
					String key = (String)en.nextElement();
					String value = receivedp.getProperty(key);
					auditStats.put(key, value);
				}
				
			}else if (ADDITIONALPROPS.equals(n.getNodeName()))
			{
				//Lee la propiedad encoded en base 64
				Properties receivedp = PropertiesTools.fromBase64String(n.getFirstChild().getNodeValue());
				// Decoded the same way as the audit statistics, into a new map that replaces the
				// current one.
				additionalPropertiesToSave = new HashMap<String, String>();
				
				Enumeration <Object> en = receivedp.keys();
				while(en.hasMoreElements())
				{
					String key = (String)en.nextElement();
					String value = receivedp.getProperty(key);
					additionalPropertiesToSave.put(key, value);
				}
				
			}else if (ILOG_TS.equals(n.getNodeName()))
			{
				// The log element bodies are only decoded during the loop; entries are built after
				// it, once all four Properties have been found, whatever their order among the
				// children.
				ptosendTS = PropertiesTools.fromBase64String(n.getFirstChild().getNodeValue());
			}else if (ILOG_LEVEL.equals(n.getNodeName()))
			{
				ptosendLEVEL = PropertiesTools.fromBase64String(n.getFirstChild().getNodeValue());
			}else if (ILOG_MESSAGE.equals(n.getNodeName()))
			{
				ptosendMESSAGE = PropertiesTools.fromBase64String(n.getFirstChild().getNodeValue());
			}
			else if (ILOG_ECODE.equals(n.getNodeName()))
			{
				ptosendECODE = PropertiesTools.fromBase64String(n.getFirstChild().getNodeValue());
			}
		}
		
		// Log entries are rebuilt only when the timestamp element is present. The level, message
		// and ecode Properties are then dereferenced without checks, which relies on toXMLElement
		// always writing all four elements together.
		if (ptosendTS!=null)
		{
			Logger l=Logger.getLogger(TaskRunMessage.class);
			
			// The list's size limit is the timestamp count plus one, so every decoded entry is
			// added.
			LimitedSizeLinkedList<Logger.InnerLogEntry> lentries = new LimitedSizeLinkedList<Logger.InnerLogEntry>(ptosendTS.size()+1);
			
			// toXMLElement numbers the entries from "0", so reading by number keeps their order.
			for (int sequence = 0; sequence < ptosendTS.size(); sequence++)
			{
				String key = Integer.toString(sequence);
				String ts =  ptosendTS.getProperty(key);
				String level = ptosendLEVEL.getProperty(key);
				String message= ptosendMESSAGE.getProperty(key);
				String ecode= ptosendECODE.getProperty(key);
				
				// InnerLogEntry is an inner class of Logger, so creating one needs an enclosing
				// Logger instance; l is obtained for that purpose.
				Logger.InnerLogEntry f = l.new InnerLogEntry();
				
				// This reverses the Long.toString used by the writer, so a timestamp of 1700
				// travels as the text "1700" and comes back as 1700L.
				f.ts= Long.parseLong(ts);
				f.level=level;
				f.message=message;
				
				// A missing or empty code leaves ecode null, matching entries that were written
				// without one.
				if (StringTools.notEmpty(ecode))
				{
					f.ecode = new ErrorCode(ecode);
				}
				
				lentries.add(f);
			}
			this.setLogentries(lentries);
		}
		
		return this;
	}
	
	/**
	 * Builds one line for logging. For example, task 5 on scheduler 2 starts "tr:5 schedId:2".
	 * Each map entry gets its own bracketed part in HashMap iteration order, which is not
	 * guaranteed.
	 */
	@Override
	public String toString()
	{
		StringBuilder r=new StringBuilder();
		
		r.append("tr:").append(this.taskId)
		.append(" schedId:").append(schedulerId)
		.append(" exitStatus:").append(exitStatus)
		.append(" status:").append(status);
		
		r.append(" simulation:").append(this.runningInSimulation)
		.append(" startDate:").append(startDate)
		.append(" saveAuditStats:").append(this.auditDiscoveredStatistics);
		
		
		if (this.auditStats!=null)
		{
			for( Map.Entry<String, String> e:this.auditStats.entrySet() )
			{
				r.append(" auditStats:[").append(e.getKey()).append(":").append(e.getValue()).append("]");
			}
		}
		
		if (this.additionalPropertiesToSave!=null)
		{
			for( Map.Entry<String, String> e:this.additionalPropertiesToSave.entrySet() )
			{
				r.append(" additionalPropertiesToSave:[").append(e.getKey()).append(":").append(e.getValue()).append("]");
			}
		}
		
		if (this.logentries!=null)
		{
			// Each log entry is rendered through its own toString, so the output grows with the
			// number of entries held.
			for(Logger.InnerLogEntry e:this.logentries)
			{
				r.append(" logentries:[").append(e.toString()).append("]");
			}
		}
		
		
		return r.toString();
	}

}
