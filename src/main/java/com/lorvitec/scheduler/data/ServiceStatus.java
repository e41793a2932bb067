package com.lorvitec.scheduler.data;

import com.lorvitec.cpit.messaging.message.Message;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ServiceStatus. Represents current status of a resident or service task class information.
 * This information is generated and propagated dynamically. the objects realts 
 * with instances of tasks which are services, this means the service are always running
 * or resident 
 * 
 * this object describes current status of a task (if it is running, if  it has an
 * error, when the task was executed the last time 
 *
 */

public class ServiceStatus extends Message implements XMLSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * representing not counted services o note initialized services, instead of use NULL value we use "NOT RUN" meaning the service is not running
	 */
	public static final Long NOT_RUN=-1L;
	
	/**
	 * representing status running for services running executing, meaning service can't be executed
	 */
	public static final String RUNNING="RUNNING";
	/**
	 * Status value killed. killed means the task executto has been killed and the agent has intrfere internally in the cryteria to execute this task. killed events are not goo
	 */
	public static final String KILLED="KILLED";
	
	/**
	 * Status value stopped. service execution stopped by an external request, but this stopping can be undone by servie reinitialization
	 */
	public static final String STOPPED="STOPPPED";
	
	/**
	 * Status aborted. the task has been aborted, we can't recover acutal process set of da. related task could be also affected due waiting dependence
	 */
	public static final String ABORTED="ABORTED";
	
	/**
	 * Status ended (past dates). the status ended reports normally ended task (old ones)
	 */
	public static final String ENDED="ENDED";
	
	/**
	 * Status error. the task has ended with an error
	 */
	public static final String ERROR="ERROR";

	
	/**
	 * this value represents ts attribute into the xml file
	 */
	public static final String TS="ts";
	/**
	 * this value represents start date attribute into the xml file
	 */
	public static final String STARTTS="startts";
	
	/**
	 * this value indicates the last time of the last service run
	 */
	public static final String LASTSERVICERUN="lastservicerunts";
	
	/**
	 * this value indicats the last run of the saver run. Savers are not always present on every 
	 */
	public static final String LASTSAVERRUN="lastsaverrunts";
	/**
	 * represents the database id int the tasks table
	 */
	public static final String SERVICE_ID="serviceid";
	
	/**
	 * this value represents status attribute into the xml file
	 */
	public static final String STATUS="status";
	
	/**
	 * This XML attribute name is defined to denominate the counter of each service to store the saver number
	 * as an immediate service we don't have an storage representation so after the services ends we get
	 * the last counter and permit this status object resume the ped status and store it 
	 */
	public static final String SERVICE_RUN="serviceRun";
	
	/**
	 * This XML attribute name is defined to denominate the counter of each service to store the saver number. we need to arrange as
	 * the service count still zero on teh first run because we can't ensure the first saver is executed, instead the we need to use a global counter
	 * to represent all saver runs for each service
	 *  
	 */
	public static final String SAVER_RUN="saverRun";
	

	/**
	 * serviceRun and saverRun use NOT_RUN (-1) rather than null for "never run". The String
	 * setters can still leave them null.
	 */
	private Integer serviceid;
	private Date ts;
	private Date startDate;
	private Date lastServiceRun;
	private Date lastSaverRun;
	private String status;
	private Long serviceRun;
	private Long saverRun;
	
	public ServiceStatus(){
		// ts and startDate start as the same Date instance. Mutating one through setTime changes
		// the other until one of them is replaced.
		this.ts=this.startDate=new Date();
		// Counters start at NOT_RUN, so the first increase takes them to 1, not 0.
		this.serviceRun=NOT_RUN;
		this.saverRun=NOT_RUN;
		
	}
	
	
	/**
	 * retrieves timestampt from the status. this time stamp represents the last status update, this is the way we get if the task execution is hanged and also is life
	 * 
	 *@return timestamp representing the time of the last update.
	 **/
	public Date getTs(){
		return this.ts;
	}
	
	/**
	 * register service status. this information is built in real time and depending on several conditions could be incluecnes if the filter is notsaved) 

	 * 
	 *@return return current status of the service/task execution
	 **/
	public String getStatus(){
		return this.status;
	}
	/**
	 * Retreis service identifier as integer value. 
	 * 
	 *@return service identifier 
	 * */
	public Integer getServiceid(){
		return this.serviceid;
	}
	
	/**
	 * set service identifier.. it indicates the index of the service run. this index is unique and represents the whole set of runs of the service
	 * 
	 *@param serviceid service identificator.
	 * */
	public void setServiceid(int serviceid){
		// Autoboxed, so this overload never stores null, unlike setServiceid(String).
		this.serviceid=serviceid;
	}
	

	/**
	 * register timestamp on Service Status object. this method allows to force resource status session. it is used in non regular executions  
	 * 
	 *@param time represents time used to perform run aproximation
	 **/
	public void setTs(java.util.Date time){
		this.ts=time;
	}
	/**
	 * change status indicator for the implemented task.
	 * 
	 *@param val values indicating the exact execution status. 
	 **/
	public void setStatus(String val){
		this.status=val;
	}
	
	/**Sets up service identifier from its text value. 
	 * 
	 *@param taskid service identifier as String. 
	 * */
	public void setServiceid(String taskid){
		// Null or empty text clears the id, and non-numeric text throws NumberFormatException.
		if(taskid==null||taskid.length()==0){
			this.serviceid=null;
		}else{
			this.serviceid=new Integer(taskid);
		}

	}
	
	/**set status timestamp as date recognized value. 
	 * 
	 *@param timetext moment where status is registered
	 * */
	public void setTs(String timetext){
		if(timetext==null||timetext.length()==0){
			this.ts=null;
		}else{
			this.ts=DateTools.toDate(timetext);
		}

	}
	
	/**
	 * retrieves the starting date for the Service status. This date indicate the moment on the schedule process has 
	 * 
	 *
	 * @return startDate indicates the date which represents the initialization of the status object.
	 **/
	public Date getStartDate(){
		return this.startDate;
	}
	
	/**
	 *sets the status session starting date. this date is normally created by the constructor tan it usually set to new new Date()
	 *@param startDate days where the task was first executed after scheduler start.
	 **/
	public void setStartDate(Date startDate){
		this.startDate=startDate;
	}
	
	/**
	 * register task start date from its text value.
	 * 
	 *@param startSate start date as text
	 **/
	public void setStartDate(String startSate){
		if(startSate==null||startSate.length()==0){
			this.startDate=null;
		}else{
			this.startDate=DateTools.toDate(startSate);
		}

	}
	
	/**
	 * Retreves counter for the services run or for the task session ( it is the entire process counter). the service counter is used 
	 * to assgin a run number to the service application to perform a set of calculations with the parameter related with the count. 
	 * 
	 *@return the service run counter
	 **/
	public Long getServiceRun() {
		return this.serviceRun;
	}
	/**
	 * register task and service counter
	 * 
	 *@param count the service run counter
	 **/
	public void setServiceRun(java.lang.Long count) {
		this.serviceRun=count;
	}
	/**
	 * sets ups the counter for the service run. in order to create the corresponding representation
	 * set up is made as stringuy to represent the current state. null values are allowed but a null represents a not 
	 * executed service
	 * 
	 *@param count service session count
	 **/

	public void setServiceRun(String count) {
		// Null gives a null counter, on which increaseServiceCounter throws NullPointerException.
		// An empty string is not treated as null: Long.parseLong("") throws NumberFormatException.
		this.serviceRun=null;
			if(count!=null){
			this.serviceRun=Long.parseLong(count);
		}	
	}
	
	
	/**
	 * Represents saver run count. this count has a correlation to the service count but this count represents saver executions. However due
	 * services tasks doesn't have a physical representation using the path , the count is not  available but for the time we execute the services  are sequential so
	 * we can get the current count at this moment. Notice if the count does not change between two or more clock executions that determines the service run always as "first"! this
	 * not provide wrong but can lead the savers to consider the service is always in its first run.  
	 * 
	 * @return the saver run counter
	 **/
	public Long getSaverRun() {
		return this.saverRun;
	}
	/**
	 * sets up the Argument representing the saver service argument. 
	 * it is the count for the report runs during the life of the ervice it means it track the number of saver executions for a resident
	 * service
	 * 
	 *@param count argument representing the count of a saver execution.
	 **/
	public void setSaverRun(java.lang.Long count) {
		this.saverRun=count;
	}

	/**
	 * sets ups the counter of the saver executions. This is useful to permit track their executions and 
	 * permit to make different actions during different moments
	 * 
	 *@param count service session count
	 **/
	public void setSaverRun(String count) {
		// Same rules as setServiceRun(String). Null clears the counter, and empty or non-numeric
		// text throws NumberFormatException.
		this.saverRun=null;
			if(count!=null){
			this.saverRun=Long.parseLong(count);
		}	
	}
	
	/**
	 * retrieves the date of the last run for the service.
	 * 
	 *@return date of the last service run
	 */
	public Date getLastServiceRun(){
		return this.lastServiceRun;
	}
	
	/**
	 * oversets the date of the future last service run
	 * 
	 *@param date parameter representing the dat of the past run
	 *@see getLastServiceRun
	 */
	public void setLastServiceRun(Date date){
		this.lastServiceRun=date;
	}
	/**
	 * Sets date as string  as date of the last service run.
	 * 
	 *@param date date as text
	 *@see getLastServiceRun
	 */
	public void setLastServiceRun(String date){
		if(date==null||date.length()==0){
			this.lastServiceRun=null;
		}else{
			this.lastServiceRun=DateTools.toDate(date);
		}
	}
	
	
	/**
	 * get last saver execution. This represents the report generation moment. 
	 * 
	 *@return date of the last saver run 
	 */
	public Date getLastSaverRun(){
		return this.lastSaverRun;
	}
	
	/**
	 * set fucture saver run date. this methos is be able to set a future value of the forcing a value for testing concerns
	 * 
	 *@param date set date for future or testing values.
	 *@see getLastSaverRun
	 */
	public void setLastSaverRun(Date date){
		this.lastSaverRun=date;
	}
	/**
	 * set fucture saver run date from its text value.
	 * 
	 *@param date set date for future or testing values.
	 *@see getLastSaverRun
	 */
	public void setLastSaverRun(String date){
		if(date==null||date.length()==0){
			this.lastSaverRun=null;
		}else{
			this.lastSaverRun=DateTools.toDate(date);
		}
	}


	/**
	 * clone current status
	 * 
	 *@return ServiceStatus object representing clone object
	 * */
	public ServiceStatus clone(){
		ServiceStatus copy=new ServiceStatus();
		// An unset serviceid stays null in the copy.
		copy.serviceid = serviceid;
		// The dates are shared with the source object, not copied. The Long counters are immutable
		// boxes, so an increment on one object never changes the other.
		copy.setTs(getTs(
				));
		if(getStatus()!=null){
			copy.setStatus(getStatus());	
		}
		copy.setServiceRun(getServiceRun());
		copy.setSaverRun(getSaverRun());
		copy.setStartDate(getStartDate());
		copy.setLastServiceRun(getLastServiceRun());
		copy.setLastSaverRun(getLastSaverRun());
		return copy;
	}

	
	/** Represents current registry
	 * 	into an XML node, it allows to persist this object into the permanent stora
	 * 
	 *@param father represent the element which is going to get this status representation
	 *@return xml node which has been created and added to its father
	 * */
	@Override
	public Element toXMLElement(Element father) {
		Document doc=father.getOwnerDocument();
		// Named after the runtime class, so a subclass serializes under its own element name.
		Element e=doc.createElement(this.getClass().getName());
		father.appendChild(e);

		XMLTools.setAttribute(e, SERVICE_ID, this.serviceid);
		XMLTools.setAttribute(e, TS, this.ts);
		XMLTools.setAttribute(e, STARTTS, this.startDate);
		// Last-run dates are written only when set. The other attributes are always passed, null
		// included.
		if(this.lastServiceRun!=null){
			XMLTools.setAttribute(e, LASTSERVICERUN, this.lastServiceRun);
		}
		if(this.lastSaverRun!=null){
			XMLTools.setAttribute(e, LASTSAVERRUN, this.lastSaverRun);
		}
		XMLTools.setAttribute(e, STATUS, this.status);
		// Both counters are written even when NOT_RUN, and buildFromXMLElement expects both
		// attributes to be present.
		XMLTools.setAttribute(e, SERVICE_RUN, this.serviceRun);
		XMLTools.setAttribute(e, SAVER_RUN, this.saverRun);
		return e;
	}

	
	/**give status values to the current instance from its xml representation. 
	 * 	
	 *@param e node element representing the current object status 
	 *@return the object which has been received.
	 * */
	@Override
	public Object buildFromXMLElement(Element e) {
		setServiceid(e.getAttribute(SERVICE_ID));
		setTs(e.getAttribute(TS));
		setStatus(e.getAttribute(STATUS));
		// getAttribute returns "" for a missing attribute, and the counter setters parse "" as a
		// number. Both counter attributes must therefore be present and numeric, or this throws
		// NumberFormatException.
		setSaverRun(e.getAttribute(SAVER_RUN));
		setServiceRun(e.getAttribute(SERVICE_RUN));
		setStartDate(e.getAttribute(STARTTS));
		// getAttribute returns an empty string, never null, for a missing attribute. These
		// branches therefore always run, and the String setters map the empty value to null.
		if(e.getAttribute(LASTSERVICERUN)!=null){
			setLastServiceRun(e.getAttribute(LASTSERVICERUN));
		}
		if(e.getAttribute(LASTSAVERRUN)!=null){
			setLastSaverRun(e.getAttribute(LASTSAVERRUN));
		}
		return this;
	}

	/**
	 * increase the servide run counter.  this method is used to increase the count of runs of a service. a not run counter starts from zero
	 */
	public void increaseServiceCounter(){
		// NOT_RUN is moved to 0 first so the first call yields 1: -1 becomes 1, then 1 becomes 2.
		// A null counter makes the increment throw NullPointerException.
		if(NOT_RUN.equals(this.serviceRun)){
			this.serviceRun=0L;
		}
		this.serviceRun++;
		// Records the moment of this increase, overwriting any date set through setLastServiceRun.
		this.lastServiceRun=new Date();
	}
	
	
	/**
	 * increase the saver runs counters. this method updates the counter of saver runs and the last saver run date
	 */
	public void increaseSaverCounter(){
		// Same progression as the service counter: NOT_RUN (-1) becomes 1 on the first call, and a
		// null counter throws NullPointerException.
		if(NOT_RUN.equals(this.saverRun)){
			this.saverRun=0L;
		}
		this.saverRun++;
		this.lastSaverRun=new Date();
	}
	
	/**
	 * resets the run counters. the run counters are use as arguments. you set up counters and the counters are reinited to zero at reboot of the application so 
	 * sometime you need to reinit the counters  
	 */
	public void resetCounters(){
		// Only the counters return to NOT_RUN. lastServiceRun and lastSaverRun keep their dates.
		this.serviceRun=NOT_RUN;
		this.saverRun=NOT_RUN;
	}
	
	/**
	 * generate text resumre representation of the service statuz
	 * 
	 */
	public String toString(){
		// Null fields print as "null", and a NOT_RUN counter prints as -1.
		return "#"+this.serviceid+" status:"+this.status+" runs: "+this.serviceRun+" saverRun: "+this.saverRun;
	}
	
	
}
