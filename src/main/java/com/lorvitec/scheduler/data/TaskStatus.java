package com.lorvitec.scheduler.data;

import com.lorvitec.cpit.database.ITaskStatus;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents the status of a TaskDefinition.<br>
 * Contains the next and las execution, and the status itself.
 * <p>The attributes of the status are:
 * <ul>
 *   <li>Integer taskid</li>
 *   <li>Date ts</li>
 *   <li>String status</li>
 *   <li>Date nextexects</li>
 *   <li>Date lastexects</li>
 *   <li>Integer taskidparent</li>
 * </ul>
 * The contant WRONG_TASK_STATUS = -1000 is the magic number returned by getTaskid()
 * when there is no taskid set.
 */
public class TaskStatus implements XMLSerializable, ITaskStatus {
	
	/**
	 * Sentinel that getTaskid() returns while taskid is null, because the getter returns a
	 * primitive int.
	 */
	public static final int WRONG_TASK_STATUS = -1000;
	private static final long serialVersionUID = 8727773043289825669L;

	
	public static final String UNKNOWN = "UNKNOWN";
	public static final String WAITING = "WAITING";
	public static final String RUNNING = "RUNNING";
	public static final String KILLED = "KILLED";
	public static final String ABORTED = "ABORTED";
	public static final String ENDED = "ENDED";	
	public static final String RECOVERING = "RECOVERING";
	
	public static final String TASKID = "taskid";
	public static final String TS = "ts";
	public static final String EXITCODE = "exitcode";
	public static final String STATUS = "status";
	public static final String NEXTEXECTS = "nextexects";
	public static final String LASTEXECTS = "lastexects";
	public static final String TASKIDPARENT = "taskidparent";
	public static final String TASKRUNID = "taskrunid";
	
	public static final String UPDATETASKRUN = "updatetaskrun";
	public static final String UPDATENEXTEXEC = "updatenextexec";
	
	/**
	 * Property keys. Nothing in this class reads them.
	 */
	public static final String IS_ENQUEUEABLE = "task.isenqueueable";
	public static final String FORCE_ENQUEUE = "task.force.enqueue";
	
	

	/**
	 * Nullable wrappers, so null means "not set". The String setters map null or "" to null.
	 */
	protected Integer taskid;
	protected Date ts;
	protected String exitcode;
	protected String status;
	protected Date nextexects;
	protected Date lastexects;
	protected Integer taskidparent;
	protected Long taskrunid;
	
	public enum ExecutionProgres {
	    SUCCESSFULLY_COMPLETED,
	    SKIPPED_BY_MASK_VALIDATION,
	    SKIPPED_ALREADY_RUNNING,
	    COMPLETED_WITH_ERROR,
	    KILLED,
	    UNKNOWN
	    
	}
	
	/**
	 * Defaults: the task run is updated and the next execution is not. buildFromXMLElement keeps
	 * these unless the XML gives a non-empty value.
	 */
	protected boolean updateTaskRun = true;
	
	protected boolean updateNextExec = false;

	/**
	 * @return Retorna o valor de taskid.
	 */
	public int getTaskid() {
		if (taskid == null)
			return WRONG_TASK_STATUS;
		return taskid;
	}

	/**
	 * @return Retorna o valor de ts.
	 */
	public Date getTs() {
		return ts;
	}

	/**
	 * @return Retorna o valor de exitcode.
	 */
	public String getExitcode() {
		return exitcode;
	}

	/**
	 * @return Retorna o valor de status.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @return Retorna o valor de nextexects.
	 */
	public Date getNextexects() {
		return nextexects;
	}

	/**
	 * @return Retorna o valor de lastexects.
	 */
	public Date getLastexects() {
		return lastexects;
	}

	/**
	 * @return Retorna o valor de taskidparent.
	 */
	public Integer getTaskidparent() {
		return taskidparent;
	}

	/**
	 * @param taskid O valor de taskid a ser definido.
	 */
	public void setTaskid(int taskid) {
		this.taskid = taskid;
	}

	/**
	 * @param ts O valor de ts a ser definido.
	 */
	public void setTs(Date ts) {
		this.ts = ts;
	}

	/**
	 * @param exitcode O valor de exitcode a ser definido.
	 */
	public void setExitcode(String exitcode) {
		this.exitcode = exitcode;
	}

	/**
	 * @param status O valor de status a ser definido.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @param nextexects O valor de nextexects a ser definido.
	 */
	public void setNextexects(Date nextexects) {
		this.nextexects = nextexects;
	}

	/**
	 * @param lastexects O valor de lastexects a ser definido.
	 */
	public void setLastexects(Date lastexects) {
		this.lastexects = lastexects;
	}

	/**
	 * @param taskidparent O valor de taskidparent a ser definido.
	 */
	public void setTaskidparent(int taskidparent) {
		this.taskidparent = taskidparent;
	}
	
	/**
	 * @param taskid O valor de taskid a ser definido.
	 */
	public void setTaskid(String taskid) {
		if (taskid == null || taskid.length() == 0) 
			this.taskid = null;
		else
			this.taskid = new Integer(taskid);
	}

	/**
	 * @param ts O valor de ts a ser definido.
	 */
	public void setTs(String ts) {
		if (ts == null || ts.length() == 0)
			this.ts = null;
		else
			this.ts = DateTools.toDate(ts);
	}

	/**
	 * @param nextexects O valor de nextexects a ser definido.
	 */
	public void setNextexects(String nextexects) {
		if (nextexects == null || nextexects.length() == 0)
			this.nextexects = null;
		else
			this.nextexects = DateTools.toDate(nextexects);
	}

	/**
	 * @param lastexects O valor de lastexects a ser definido.
	 */
	public void setLastexects(String lastexects) {
		if (lastexects == null || lastexects.length() == 0)
			this.lastexects = null;
		else
			this.lastexects = DateTools.toDate(lastexects);
	}

	/**
	 * @param taskidparent O valor de taskidparent a ser definido.
	 */
	public void setTaskidparent(String taskidparent) {
		if (taskidparent == null || taskidparent.length() == 0)
			this.taskidparent = null;
		else
			this.taskidparent = new Integer(taskidparent);
	}
	
	
	public Long getTaskRunId() {
		return this.taskrunid;
	}
	
	/**
	 * @param taskrun O valor de taskrunid a ser definido.
	 */	
	public void setTaskRunId(long taskrun) {
		this.taskrunid = taskrun;
	}
	
	/**
	 * @param taskrun O valor de taskrunid a ser definido.
	 */	
	public void setTaskRunId(String taskrun) {
		if (taskrun == null || taskrun.length() == 0) 
			this.taskrunid = null;
		else
			this.taskrunid = new Long(taskrun);
	}

	
	
	
	public boolean isToUpdateTaskRun() {
		return updateTaskRun;
	}

	public void setUpdateTaskRun(boolean updateTaskRun) {
		this.updateTaskRun = updateTaskRun;
	}
	
	

	public boolean isToUpdateNextExec() {
		return updateNextExec;
	}

	public void setUpdateNextExec(boolean updateNextExec) {
		this.updateNextExec = updateNextExec;
	}

	/**
	 * Dates are passed by reference, so the copy shares the same mutable Date objects. An unset
	 * taskid is copied through getTaskid(), so the copy holds -1000 rather than null.
	 */
	public TaskStatus clone() {
		TaskStatus newTs = new TaskStatus();
		newTs.setTaskid(this.getTaskid());
		newTs.setTs(this.getTs());
		if (this.exitcode != null) {
			newTs.setExitcode(this.getExitcode());
		}
		if (this.getStatus() != null) {
			newTs.setStatus(this.getStatus());
		}
		if (this.getLastexects()!= null) {
			newTs.setLastexects(this.getLastexects());
		}
		if (this.getNextexects() != null) {
			newTs.setNextexects(this.getNextexects());
		}
		if (this.getTaskidparent() != null) {
			newTs.setTaskidparent(this.getTaskidparent().intValue());
		}
		if (this.getTaskRunId() != null) {
			newTs.setTaskRunId(this.getTaskRunId().longValue());
		}
		// The flags are copied last so the copy keeps this instance's values, not the defaults.
		newTs.setUpdateTaskRun(this.isToUpdateTaskRun());
		newTs.setUpdateNextExec(this.isToUpdateNextExec());
		return newTs;
	}

	/* (non-Javadoc)
	 * @see com.lorvitec.cpit.xmlser.XMLSerializable#toXMLElement(org.w3c.dom.Element)
	 */
	public Element toXMLElement(Element father) {
		Document doc = father.getOwnerDocument();
		// The tag is the runtime class name, so a subclass is written under its own name.
		Element e = doc.createElement(this.getClass().getName());
		father.appendChild(e);
		XMLTools.setAttribute(e, TASKID, taskid);
		XMLTools.setAttribute(e, TS, ts);
		XMLTools.setAttribute(e, EXITCODE, exitcode);
		XMLTools.setAttribute(e, STATUS, status);
		XMLTools.setAttribute(e, NEXTEXECTS, nextexects);
		XMLTools.setAttribute(e, LASTEXECTS, lastexects);
		XMLTools.setAttribute(e, TASKIDPARENT, taskidparent);
		XMLTools.setAttribute(e, TASKRUNID, taskrunid);

		XMLTools.setAttribute(e, UPDATETASKRUN, Boolean.toString(updateTaskRun));
		XMLTools.setAttribute(e, UPDATENEXTEXEC, Boolean.toString(updateNextExec));
		return e;
	}

	/**
	 * DOM getAttribute returns "" for a missing attribute. The id and date setters turn that into
	 * null, but exitcode and status keep "".
	 */
	public Object buildFromXMLElement(Element e) {
		this.setTaskid(e.getAttribute(TASKID));
		this.setTs(e.getAttribute(TS));
		this.setExitcode(e.getAttribute(EXITCODE));
		this.setStatus(e.getAttribute(STATUS));
		this.setNextexects(e.getAttribute(NEXTEXECTS));
		this.setLastexects(e.getAttribute(LASTEXECTS));
		this.setTaskidparent(e.getAttribute(TASKIDPARENT));
		this.setTaskRunId(e.getAttribute(TASKRUNID));

		// A missing or empty flag leaves the current value, so defaults survive XML that lacks it.
		if (StringTools.notEmpty(e.getAttribute(UPDATETASKRUN))) {
			this.setUpdateTaskRun(Boolean.parseBoolean(e.getAttribute(UPDATETASKRUN)));
		}
		if (StringTools.notEmpty(e.getAttribute(UPDATENEXTEXEC))) {
			this.setUpdateNextExec(Boolean.parseBoolean(e.getAttribute(UPDATENEXTEXEC)));
		}
		return this;
	}
	
	
	
	public String toString() {
		String tostr = "status:" + status;
		if (this.taskid != null) {
			tostr+= " taskid:" + taskid;
		}
		if (this.taskidparent != null) {
			tostr+= " taskidparent:" + taskidparent;
		}
		if (this.nextexects != null) {
			tostr+= " nextexec:" + DateTools.toString(nextexects, "dd/MM/yyyy HH:mm:ss");
		}
		tostr+= " updateTaskRun:" + updateTaskRun + " updateNextExec:" + this.updateNextExec;
		
		return tostr;
	}
	
	
	
	
	
}
