package com.lorvitec.scheduler.data;

import com.lorvitec.cpit.messaging.message.Message;
import com.lorvitec.cpit.messaging.message.MessageUtils;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
	 * Tasks explicit execution request object. This object represents a execution 
	 * request for tasks which are not already configured to be scheduled. Due there are 
	 * tasks which aren't intended to be scheduled we can't use the mechanism TaskExecReg 
	 * because this one is intented to be manually done and is not supposed to be 
	 * executed automatically by the scheduler. for those purposes we use "InboxTaskExecReq" 
	 * which could also be executed in any time and mainly this is designed for dinamic tasks,
	 * task that are not programed as class but they are scripts and a campaign or any oter task,
	 * packed in ZIP files and located on the scheduler repository (see System Configuration at repository to know more about subfolders)
	 * 
	 * 
	 *  Global scheduler systems requires a central managment for all the agents,
	 *  so a task can't be schduled but a user want to run a task programmatically or massively
	 *
	 */

	public class InboxTaskExecReq extends Message implements XMLSerializable {


		private static final long serialVersionUID = 1L;

		/**
		 * this value represents task attribute into the xml file
		 */
		private static final String TASKID="taskid";
		/**
		 * this value represents the added time of the registry. this time is setted when the xml represents this registry is created (by default it set the time whem object is instanciated, if it it required we can change the time to start the task
		 */
		private static final String TS="ts";
		/**
		 * this value represents the request type attribute into the xml file
		 */
		private static final String REQTYPE="reqtype";

		/**
		 * this value customizes default information related to this particular execution request. this attribute should be provided in order to make the raw  iimplementation work (see TopicManager) 
		 */
		private static final String TASKPSETID="taskpsetid";
		/**
		 * Properties elements, represents all the propties contained into this Task request (specific run).
		 */
		private static final String PROPS="executionProps";

		/**
		 * Defaults to the creation time. A request built without a ts, or parsed from text with no
		 * ts line, carries the moment it was instantiated.
		 */
		private Date ts=new Date();
		private Integer taskpsetid;
		private Integer taskid;
		private String reqtype;
		private Properties props;

		
		/**
		 * Retrieves the task identifier of this request
		 * 
		 *@return task identifier
		 **/
		public Integer getTaskid() {
			return this.taskid;
		}
		/**
		 * Retrieves the time of the request
		 * 
		 *@return request time
		 **/
		public Date getTs() {
			return this.ts;
		}
		/**
		 * Retrieves the type of the request
		 * 
		 *@return request type
		 **/

		public String getReqtype() {
			return this.reqtype;
		}
		/**
		 * Sets the task identifier of this request
		 * 
		 *@param taskid task identifier
		 **/
		public void setTaskid(Integer taskid) {
			this.taskid=taskid;
		}
		/**
		 * Sets the time of the request
		 * 
		 *@param ts request time
		 **/
		public void setTs(Date ts) {
			this.ts=ts;
		}
		/**
		 * Set up task executon request type.
		 * 
		 *@param reqtype request type (it is recomended to use upper case values)
		 **/
		public void setReqtype(String reqtype) {
			this.reqtype=reqtype;
		}

		
		/**
		 * Null or empty text clears the id, and non-numeric text throws NumberFormatException. An
		 * absent XML attribute arrives here as an empty string.
		 */
		public void setTaskid(String taskid) {
			if(taskid==null||taskid.length()==0){
				this.taskid=null;
			}else{
				this.taskid=new Integer(taskid);
			}

		}
		/**
		 * Null or empty text sets ts to null, replacing the creation-time default.
		 */
		public void setTs(String timetext) {
			if(timetext==null||timetext.length()==0){
				this.ts=null;
			}else{
				this.ts=DateTools.toDate(timetext);
			}

		}


		public Properties getProps(){
			return this.props;
		}
		public void setProps(Properties properties){
			this.props=properties;
		}
		/**
		 * sets property to be used by the process execution
		 * 
		 * */
		public void setProperty(String key,String val){
			// Properties are created lazily on first use, so a request that never receives a
			// property keeps props null.
			if(this.getProps()==null){
				this.props=new Properties();
			}
			this.props.setProperty(key, val);
		}
		/**
		 * get property by name
		 * 
		 * */
		public String getProperty(String key){
			// props is null until setProps or setProperty has run. Calling this before then throws
			// NullPointerException.
			return this.props.getProperty(key);
		}
		
		/**
		 * get task parameter set identifier. parameter set identifier is required to get related information to a given task
		 * 
		 * */
		public Integer getTaskpsetid(){
			return this.taskpsetid;
		}
		
		/**
		 * set parameter set identifier. parameter set identifier is required to get related information to a given task
		 * 
		 * */
		public void setTaskpsetid(Integer taskpsetid){
			this.taskpsetid=taskpsetid;
		}
		/**
		 * Unlike setTaskid(String), empty input leaves the current value untouched instead of
		 * clearing it. Non-numeric text throws NumberFormatException.
		 */
		public void setTaskpsetid(String taskpsetid) {
			if(!StringTools.isEmpty(taskpsetid)){
				this.taskpsetid=Integer.parseInt(taskpsetid);
			}
		}
		/** Represents current registry
		 * 	into an XML node, it allows to persist this object into the permanent stora
		 * 
		 * 
		 *@param father represent the element which is going to get this request representation
		 *@return xml node which has been created and added to its father
		 * */
		@Override
		public Element toXMLElement(Element father) {
			Document doc=father.getOwnerDocument();
			// The element is named after the runtime class, so a subclass is written under its own
			// name.
			Element e=doc.createElement(getClass().getName());
			father.appendChild(e);

			XMLTools.setAttribute(e, TASKID, this.taskid);
			XMLTools.setAttribute(e, TS, this.ts);
			XMLTools.setAttribute(e, REQTYPE, this.reqtype);
			// taskpsetid is written only when set. taskid, ts and reqtype are always passed to
			// XMLTools, null included.
			if(this.taskpsetid!=null){
				XMLTools.setAttribute(e, TASKPSETID, this.taskpsetid);	
			}

			// Properties go into a child element written only when props is set.
			// buildFromXMLElement reads them back from that element's first child.
			if(this.props!=null){
				Element el=doc.createElement(PROPS);
				e.appendChild(el);
				XMLTools.appendObjectTo(this.props, el);
			}

			return e;
		}

	
		/**
		 * this method builds ta task execution request from text format.
		 * the text formatt for this consists of a set of text lines with the format key=value; the keys match the xml attribute names,
		 * invalid lines will be omited. execution properties are given as name,value pairs separated by ";"
		 * 
		 * @param inputText Set of inputs representing the whole text of this object separated by new line
		 * */
		public static InboxTaskExecReq buildFromTextFormat(String inputText){

			// Input is one key=value per line, with keys matched case-insensitively. Example: the
			// lines "taskid=22", "reqtype=RUN" and "executionProps=a,1;b,2" give task 22, type RUN
			// and properties a=1, b=2.
			String[] spl=inputText.split("\n");
			if(spl!=null){
				InboxTaskExecReq msg=new InboxTaskExecReq();
				for(String ln:spl){
					// Only the text between the first and second '=' is kept as the value, so a
					// value containing '=' is cut at that point. Lines with no '=' or an empty
					// side are skipped.
					String[] lnvalues=ln.split("=");
					if(lnvalues.length>=2&&!StringTools.isEmpty(lnvalues[0])&&!StringTools.isEmpty(lnvalues[1])){
						// trim also strips a trailing carriage return left by CRLF line endings.
						lnvalues[0]=lnvalues[0].trim();lnvalues[1]=lnvalues[1].trim();

						if(TASKID.equalsIgnoreCase(lnvalues[0])){
							msg.setTaskid(lnvalues[1]);
						}else if(TS.equalsIgnoreCase(lnvalues[0])){
							msg.setTs(lnvalues[1]);
						}else if(REQTYPE.equalsIgnoreCase(lnvalues[0])){
							msg.setReqtype(lnvalues[1]);
						}else 	if(TASKPSETID.equalsIgnoreCase(lnvalues[0])){
							msg.setTaskpsetid(lnvalues[1]);
						}else 	if(PROPS.equalsIgnoreCase(lnvalues[0])){
							// Pairs are separated by ';', and name from value by ','. A pair
							// missing either part is dropped, and anything after a second ',' is
							// ignored.
							String[] props=lnvalues[1].split(";");
							Properties newProps=new Properties();
							for(String k:props){
								if(!StringTools.isEmpty(k)){
									String p[]=k.split(",");
									if(p.length>1&&StringTools.notEmpty(p[0])&&StringTools.notEmpty(p[1])){
										newProps.put(p[0], p[1]);
									}
								}
							}//end of props key values process
							// An executionProps line with no valid pair leaves props as it was
							// instead of setting an empty set.
							if(newProps.size()>0){
								msg.setProps(newProps);
							}
						}	
					}
				}
				return msg;
			}
			return null;
		}
	
		/**give request values to the current instance from its xml representation. 
		 * 	
		 *@param e node element representing the current object status 
		 *@return the object which has been received.
		 * */
		@Override
		public Object buildFromXMLElement(Element e) {
			// DOM getAttribute returns an empty string for an absent attribute. The String setters
			// turn that into null, except setTaskpsetid, which keeps its current value.
			setTaskid(e.getAttribute(TASKID));
			setTs(e.getAttribute(TS));
			setReqtype(e.getAttribute(REQTYPE));
			setTaskpsetid(e.getAttribute(TASKPSETID));
			// getElementsByTagName searches all descendants, and only the first executionProps
			// element in document order is read.
			NodeList nodelist=e.getElementsByTagName(PROPS);
			if(nodelist!=null&&nodelist.getLength()>0){
				Element el=(Element)nodelist.item(0);
				// The serialized Properties must be the first child node, exactly as toXMLElement
				// writes it.
				this.props=(Properties)XMLTools.readObjectFrom(el.getFirstChild());
			}

			return this;
		}

		/**
		 * clone this object, it is feasible task can be considered emited by parts without extend the root object (that provides an extensibility increase). this method will try to
		 * clone the information inside and replicate values inside
		 *@return clone representation of our object
		 * */
		public InboxTaskExecReq clone(){
			// Properties are copied with Properties.clone, a shallow copy; its String keys and
			// values are immutable. The ts Date object is shared with the original, not copied.
			InboxTaskExecReq ret=new InboxTaskExecReq();
			ret.setTaskid(this.taskid);
			ret.setTs(this.ts);
			ret.setReqtype(this.reqtype);
			ret.setTaskpsetid(this.taskpsetid);
			if(this.props!=null){
				ret.setProps((Properties)this.props.clone());
			}
			return ret;
		}


		/**
		 * this method build a string representation of this object
		 * @return response string
		 * */
		public String toString(){
			StringBuilder resp=new StringBuilder();
			// taskid is always printed, as "null" when unset. The other fields appear only when
			// set.
			resp.append("taskid:"+this.taskid);
			if(reqtype!=null)resp.append(" reqtype:"+this.reqtype);
			if(ts!=null)resp.append(" time:"+this.ts);
			if(taskpsetid!=null)resp.append(" taskpset:"+this.taskpsetid);
			
			return resp.toString();
		}
		/**retrieves task exec representation of this object*/
		public TaskExecReq convertToTaskExecReq(){
			TaskExecReq req=new TaskExecReq();
			req.setReqtype(this.reqtype);
			req.setTs(this.ts);
			req.setProps(this.props);
			req.setTaskid(this.taskid);
			req.setTaskpsetid(this.taskpsetid);
			return req;
		}
		
		public static void main(String[] args) throws Exception {
			InboxTaskExecReq i=new InboxTaskExecReq();
			i.setReqtype("RUN");
			i.setTaskid(22);
			Properties p=new Properties();
			p.setProperty("a", "myvalue1");
			p.setProperty("b", "myvalue2");
			i.setProps(p);
			String tt=MessageUtils.prepareTextForSending(i);
			System.out.println("["+tt+"]");
			String toin="<?xml version=\"1.0\" encoding=\"UTF-8\"?><com.lorvitec.scheduler.data.InboxTaskExecReq reqtype=\"RUN\" taskid=\"22\" ts=\"2013-03-05 10:58:02.531\"><executionProps><java.util.Properties><property name=\"a\" value=\"myvalue2\"/></java.util.Properties></executionProps></com.lorvitec.scheduler.data.InboxTaskExecReq>";
			i=(InboxTaskExecReq)MessageUtils.readMessageFromReceived(toin);
			System.out.println("["+i.getReqtype()+"]");
			
			BufferedReader freader = new BufferedReader(new FileReader(new File("C:/out/inboxfile.req")));
			StringBuilder retstr = new StringBuilder();
			try {
				int ii=0;
				String line;
			
				while  ((line = freader.readLine()) != null) {
					// Lines are joined with '\n' and no trailing newline, matching the split in
					// buildFromTextFormat.
					if(ii>0){retstr.append("\n");}
					retstr.append(line);
					ii++;

				}
			}
			finally {
				freader.close();
			}
			 i=InboxTaskExecReq.buildFromTextFormat(retstr.toString());
			 System.out.println(i.getTs()+"["+i.getReqtype()+"] "+i.getProps());
			
			
		}
	}
