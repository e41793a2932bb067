/*
 * Carries one scheduler command between components as a message: a command name from the constants
 * below plus optional task, execution request, status, chained tasks with their statuses, ids, log
 * and file-transfer options and a string map of extra properties. Instances are filled through
 * setters, the nested Builder, or buildFromXMLElement, and toXMLElement writes the same fields as
 * attributes and child elements of a single element named after the class. Both XML methods use
 * the name constants declared here, so a value written by one is found by the other. Chained tasks
 * and statuses are numbered by position. main shows a full round trip through MessageUtils.
 */
package com.lorvitec.scheduler.message;

import com.lorvitec.cpit.messaging.message.Message;
import com.lorvitec.cpit.messaging.message.MessageUtils;
import com.lorvitec.cpit.util.PropertiesTools;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.xmlser.XMLException;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;
import com.lorvitec.scheduler.data.TaskData;
import com.lorvitec.scheduler.data.TaskExecReq;
import com.lorvitec.scheduler.data.TaskStatus;
import com.lorvitec.scheduler.task.TesterTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * As an XMLSerializable Message, an instance is turned into XML by toXMLElement and rebuilt by
 * buildFromXMLElement.
 */
public class SchedulerCommand extends Message implements XMLSerializable {

    // TASKINSTANCE-CENTRIC COMMANDS

    public final static String UPDATE_TASK_STATUS = "updateTaskStatus";
    /**
     * Values meant for the command field; whichever is set is written as the COMMAND attribute,
     * and isFileTransferRequest compares against FILE_TRANSFER ignoring case.
     */
    public final static String UPDATE_STATUS_AND_NEXTEXEC = "updateStatusAndNextExecution";
    public final static String UPDATE_NEXTEXEC_AND_TASKIDPARENT = "updateNextExecutionAndTaskidparent";
    public final static String UPDATE_TASK_STATUS_EXITCODE = "updateTaskStatusExitcode";
    public final static String UPDATE_TASK_STATUS_LASTEXEC = "updateTaskStatusLastexec";
    public final static String UPDATE_TASK_STATUS_NEXTEXEC = "updateTaskStatusNextexec";
    public final static String UPDATE_TASK_STATUS_TASKIDPARENT = "updateTaskStatusTaskidparent";
    public final static String UPDATE_TASK_STATUS_STATUS = "updateTaskStatusStatus";
    public final static String RESET_ENQUEUED_TASKS = "resetEnqueuedTasks";

    // taskexecreq creation and update
    public final static String INSERT_TASK_EXEC_REQ = "insertTaskExecReq";
    public final static String UPDATE_EXEC_REQ_STATUS = "updateExecreqStatus";

    // task-centric commands
    public final static String DISABLE_TASK = "disableTask";
    public final static String ENABLE_TASK = "enableTask";
    public final static String RUN_TASK = "runTask";

    public final static String STARTUP_SCHEDULER = "startupScheduler";
    public final static String REGISTER_SCHEDULER = "registerScheduler";
    public final static String SCHEDULER_STATUS = "schedulerStatus";
    public final static String SCHEDULE_TASK = "scheduleTask";
    public final static String SCHED_CONF = "schedulerConf";
    public final static String ASSOCIATED_TASK = "associatedTasks";
    public final static String ACK_COMMAND = "ackCmd";
    public final static String SENDCONF_COMMAND = "sendConf";
    public final static String SCHEDULER_LOG = "schedulerLog";

    public final static String FILE_TRANSFER = "fileTransfer";

    public final static String SERVICE_STATUS = "serviceStatus";
    public final static String SERVICE_SCHEDULE = "serviceSchedule";
    public final static String SERVICE_STOP = "serviceStop";
    public final static String SERVICE_KILL = "serviceKill";
    public final static String SERVICE_LOG = "serviceLog";

    public final static String ADDPROP_HEAD_LOG_MODE="headLogMode";
    public final static String ADDPROP_LOG_CHUNK_START="chunkStartAt";
    public final static String ADDPROP_LOG_FILE_NAME="logFile";
    public final static String ADDPROP_LOG_LINES="logLines";
    public final static String ADDPROP_ADD_RESTART_LOGS="addRestartLogs";

    public final static String SEP = ";";
    private Date creationTime;

    private static final long serialVersionUID = 1L;

    /**
     * Attribute and element names shared by toXMLElement and buildFromXMLElement; changing one
     * changes the XML form, and peers still using the other name can no longer read the value.
     */
    private static final String TASKCHAINSTATUS_XML = "TASKCHAINSTATUS";
    /**
     * Used as a prefix with the list position appended, e.g. TASKCHAIN0 and TASKCHAIN1;
     * getElementsByTagName matches whole names, so TASKCHAIN1 does not also match TASKCHAIN10.
     */
    private static final String TASKCHAIN_XML = "TASKCHAIN";
    private static final String COMMAND_XML = "COMMAND";
    private static final String TASKINTERFACE_XML = "TASKINTERFACE";
    private static final String TASKEXECREQ_XML = "TASKEXECREQ";
    private static final String TASK_STATUS_XML = "TASK_STATUS";
    private static final String SCHEDULERID_XML = "SCHEDULER_ID";
    private static final String COMPONENTID_XML = "COMPONENTID_ID";
    private static final String COMPONENTTYPEID_XML = "COMPONENTTYPE_ID";
    private static final String GENERALDATA_XML = "GENERALDATA";
    private static final String ISSERVICE_XML = "ISSERVICE";
    private static final String ISSERVICELOG_XML = "ISLOGSERVICE";
    private static final String ISSCHEDULERLOG_XML = "ISLOGSCHEDULER";
    private static final String LOGLINES_XML = "LOGLINES";
    private static final String COMMANDID_XML = "COMMANDID";
    private static final String CREATIONTIME_XML = "CREATIONTIME";
    private static final String ADDITIONALPROPERTIES_XML = "ADDPROPERTIES";
    private static final String IS_FILE_TRANSFER_COMPRESSION_ENABLED = "FILE_TRANSFER_COMPRESSION";
    private static final String TRANSFER_FILEPATH_XML = "TRANSFER_FILEPATH";

    /**
     *  task interface contains task infos.
     */
    private TaskData task;
    private TaskExecReq taskExecReq;
    private TaskStatus taskStatus;
    /**
     * Order matters: entry i is written under TASKCHAIN plus i and read back by index, so list
     * order survives a round trip. Null until the first entry is added or a list is set.
     */
    private ArrayList<TaskData> taskChain;
    /**
     * Same positional scheme as taskChain, under the TASKCHAINSTATUS prefix.
     */
    private ArrayList<TaskStatus> taskChainStatus;
    private String command;
    private Integer schedulerid;
    private Integer componentId;
    private Integer componenttypeId;
    private String commandId;
    private String generalData;
    /**
     * The three request flags start false; buildFromXMLElement changes them only when the matching
     * attribute is present and non-empty.
     */
    private boolean isServiceRequest = false;
    private boolean isServiceLogRequest = false;
    private boolean isSchedulerLogRequest = false;
    /**
     * Written to XML only when non-null, so an unset value stays null after a round trip.
     */
    private Integer logLines;
    private boolean isFileCompressionEnabled;
    private String transferFilePath;

    /**
     * Neither written by toXMLElement nor read by buildFromXMLElement, so it lives only on this
     * instance and is false on a command rebuilt from XML.
     */
    private boolean doNotUpdateStatus;

    // additional properties for advanced commands
    private HashMap<String, String> additionalCommandProperties;

    /**
     * Leaves every field at its default, null or false; fields are then set one by one or by
     * buildFromXMLElement when a message is read.
     */
    public SchedulerCommand(){
        super("");
    }


    public boolean isServiceRequest() {
        return isServiceRequest;
    }
    public void setServiceRequest(boolean isServiceRequest) {
        this.isServiceRequest = isServiceRequest;
    }
    /**
     * Text form used when reading XML: only "true" in any letter case gives true, so "TRUE" sets
     * the flag while "yes", "1" or null clear it. Clearing first means a false reading overwrites
     * an earlier true.
     */
    public void setServiceRequest(String isServiceRequest) {
        this.isServiceRequest = false; // initially
        if (isServiceRequest != null && Boolean.TRUE.toString().equalsIgnoreCase(isServiceRequest)) {
            this.isServiceRequest = true;
        }
    }
    /**
     * Same parsing as the service flag: only "true" ignoring case turns it on, anything else
     * leaves it false.
     */
    public void setServiceLogRequest(String isServiceLogRequest) {
        this.isServiceLogRequest = false; // initially
        if (isServiceLogRequest != null && Boolean.TRUE.toString().equalsIgnoreCase(isServiceLogRequest)) {
            this.isServiceLogRequest = true;
        }
    }
    /**
     * Same rule again; a null argument leaves the flag false.
     */
    public void setSchedulerLogRequest(String req) {
        this.isSchedulerLogRequest = false; // initially
        if (req != null && Boolean.TRUE.toString().equalsIgnoreCase(req)) {
            this.isSchedulerLogRequest = true;
        }
    }
    public boolean isSchedulerLogRequest() {
        return isSchedulerLogRequest;
    }

    public boolean isServiceLogRequest() {
        return isServiceLogRequest;
    }

    /**
     * Derived from the command rather than stored: "fileTransfer" or "FILETRANSFER" give true, any
     * other command or a null command gives false.
     */
    public boolean isFileTransferRequest() {
        if (command != null) {
            return command.equalsIgnoreCase(FILE_TRANSFER);
        } else {
            return false;
        }
    }

    public void setServiceLogRequest(boolean isServiceLogRequest) {
        this.isServiceLogRequest = isServiceLogRequest;
    }
    public void setSchedulerLogRequest(boolean isLogRequest) {
        this.isSchedulerLogRequest = isLogRequest;
    }
    public TaskData getTask() {
        return task;
    }
    public void setTask(TaskData task) {
        this.task = task;
    }
    public TaskExecReq getTaskExecReq() {
        return taskExecReq;
    }
    public void setTaskExecReq(TaskExecReq taskExecReq) {
        this.taskExecReq = taskExecReq;
    }
    /**
     * Creates the list on first use and appends; duplicates are kept, so adding the same task
     * twice gives two entries.
     */
    public void setTaskIntoTaskChain(TaskData task){
        if (taskChain == null){
            taskChain = new ArrayList<TaskData>();
        }
        taskChain.add(task);
    }
    /**
     * Lazily creates the status list the same way and appends without checking for duplicates.
     */
    public void setTaskStatusIntoTaskChainStatus(TaskStatus taskStatus){
        if (taskChainStatus == null){
            taskChainStatus = new ArrayList<TaskStatus>();
        }
        taskChainStatus.add(taskStatus);
    }
    /**
     * Linear scan comparing each chained task's id with taskid; with a chain holding task 400,
     * asking for 400 returns true at the first match and 401 returns false. A null chain returns
     * false without scanning.
     */
    public boolean isTaskInTaskChainMap(Integer taskid){
        if (taskChain != null){
            boolean isPresent = false;
            for (TaskData ti : taskChain){
                if (ti.getTaskid() == taskid.intValue()){
                    isPresent = true;
                    break;
                }
            }

            return isPresent;
        }else{
            return false;
        }
    }
    /**
     * Taken from the held task only; returns null when no task is set, whatever the chain holds.
     */
    public Integer getTaskid() {
        Integer res = null;
        if (task != null){
            res = task.getTaskid();
        }
        return res;
    }
    public String getCommand() {
        return command;
    }
    public void setCommand(String command) {
        this.command = command;
    }
    public TaskStatus getTaskStatus() {
        return taskStatus;
    }
    public void setTaskStatus(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }
    public ArrayList<TaskData> getTaskChain() {
        return taskChain;
    }
    public void setTaskChain(ArrayList<TaskData> taskChain) {
        this.taskChain = taskChain;
    }
    public ArrayList<TaskStatus> getTaskChainStatus() {
        return taskChainStatus;
    }
    public void setTaskChainStatus(ArrayList<TaskStatus> taskChainStatus) {
        this.taskChainStatus = taskChainStatus;
    }
    public Integer getSchedulerid() {
        return schedulerid;
    }
    public void setSchedulerid(Integer schedulerid) {
        this.schedulerid = schedulerid;
    }
    public Integer getComponentId() {
        return componentId;
    }
    public void setComponentId(Integer componentId) {
        this.componentId = componentId;
    }
    /**
     * Null or empty text leaves the current id unchanged; non-numeric text throws
     * NumberFormatException from Integer.parseInt.
     */
    public void setComponentId(String componentId) {
        if(componentId != null && componentId.length()>0)
            this.componentId = Integer.parseInt(componentId);
    }

    public String getGeneralData() {
        return generalData;
    }
    public void setGeneralData(String generalData) {
        this.generalData = generalData;
    }
    public Integer getLogLines() {
        return logLines;
    }
    public void setLogLines(Integer logLines) {
        this.logLines = logLines;
    }
    /**
     * Only null is skipped; empty or non-numeric text reaches Integer.parseInt and throws
     * NumberFormatException, which buildFromXMLElement avoids by checking the attribute first.
     */
    public void setLogLines(String logLines) {
        if(logLines != null)
            this.logLines = Integer.parseInt(logLines);
    }
    public Integer getComponenttypeId() {
        return componenttypeId;
    }
    /**
     * Null or empty text keeps the current value; other text must parse as an int.
     */
    public void setComponenttypeId(String componenttypeId) {
        if(componenttypeId != null && componenttypeId.length()>0){
            this.componenttypeId = Integer.parseInt(componenttypeId);
        }
    }

    public void setComponenttypeId(Integer componenttypeId) {
        this.componenttypeId = componenttypeId;
    }
    /**
     * Returns the held map itself, so entries a caller adds are included by the next toXMLElement.
     */
    public HashMap<String,String> getAdditionalCommandProperties() {
        return this.additionalCommandProperties;
    }
    public void setAdditionalCommandProperties(HashMap<String,String> additionalCommandProperties) {
        this.additionalCommandProperties = additionalCommandProperties;
    }

    public boolean isDoNotUpdateStatus() {
        return doNotUpdateStatus;
    }
    public void setDoNotUpdateStatus(boolean doNotUpdateStatus) {
        this.doNotUpdateStatus = doNotUpdateStatus;
    }


    public String getCommandId() {
        return commandId;
    }
    public void setCommandId(String szCommandId) {
        this.commandId = szCommandId;
    }

    public Date getCreationTime() {
        return creationTime;
    }
    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public String getTransferFilePath() {
        return transferFilePath;
    }
    public void setTransferFilePath(String transferFilePath) {
        this.transferFilePath = transferFilePath;
    }

    public boolean isFileCompressionEnabled() {
        return isFileCompressionEnabled;
    }
    public void setIsFileCompressionEnabled(boolean isFileCompressionEnabled) {
        this.isFileCompressionEnabled = isFileCompressionEnabled;
    }

    /**
     * Appends the command, then each non-null single part in a fixed order, then one piece per
     * chain status and per chained task; StringBuffer.append writes "null" when the command is
     * null.
     */
    @Override
    public String toString(){
        StringBuffer resp = new StringBuffer();
        resp.append(command);
        if (commandId != null) {
            resp.append("commandId: (" + commandId + ")");
        }
        if (taskStatus != null){
            resp.append(" taskStatus:(" + taskStatus.toString() + ")");
        }
        if (task != null){
            resp.append(" task:(" + task.toString() + ")");
        }
        if (taskExecReq != null){
            resp.append(" taskExecReq:(" + taskExecReq.toString() + ")");
        }
        // taskChainStatus - taskChain
        if (taskChainStatus != null && taskChainStatus.size() > 0){
            for (TaskStatus status: taskChainStatus){
                resp.append(" taskChainStatus:(" + status.toString() + ")");
            }
        }
        if (taskChain != null && taskChain.size() > 0){
            for (TaskData t: taskChain){
                resp.append(" taskChain:(" + t.toString() + ")");
            }
        }
        return resp.toString();
    }

    /**
     * Demonstration round trip: builds a command with a task, an execution request, a two-entry
     * chain, one chain status and three extra properties, turns it into text with MessageUtils,
     * reads it back and prints fields to show they survived.
     */
    public static void main(String[] args) throws Exception{
        SchedulerCommand command = new SchedulerCommand();
        command.setSchedulerid(3);
        ArrayList<TaskData>taskChainList = new ArrayList<TaskData>();
        TaskData task = new TaskData();
        task.setTaskid(400);
        task.setName("NewTesterTask");
        task.setClassname(TesterTask.class.getCanonicalName());
        task.setEnabled(1);
        task.setTaskTypeId(200);
        task.setStartts(DateTools.toDate("30/08/2007"));
        task.setEndts(DateTools.toDate("30/08/2012"));
        task.setSchedulerid(2);
        task.setPeriod(20000L);
        TaskExecReq ter = new TaskExecReq();
        ter.setTaskexecreqid(11319);
        ter.setTaskid(400);
        ter.setTs(new Date());
        ter.setReqtype("SCHEDULE");
        command.setTask(task);
        command.setTaskExecReq(ter);
        taskChainList.add(task);
        // The same object added twice is written as TASKCHAIN0 and TASKCHAIN1, so the read side
        // gets a two-entry list.
        taskChainList.add(task);
        command.setTaskChain(taskChainList);
        TaskStatus taskStat = new TaskStatus();
        taskStat.setTs(new Date());
        taskStat.setTaskid(400);
        taskStat.setStatus("ENDED");
        taskStat.setExitcode("OK");
        command.setTaskStatusIntoTaskChainStatus(taskStat);
        HashMap<String,String> additionalProps = new HashMap<String,String>();
        additionalProps.put("aaa", "JAHSDKJSH");
        additionalProps.put("xxx", "JAHSDKJSH");
        additionalProps.put("ffff", "JAHSDKJSH");
        command.setAdditionalCommandProperties(additionalProps);
        // Text form of the whole command; readMessageFromReceived below rebuilds an object from
        // it.
        String out = MessageUtils.prepareTextForSending(command);

        System.out.println(out);

        Object o3 = MessageUtils.readMessageFromReceived(out);
        // The reader returns a plain Object, so the type is checked before casting.
        if (o3 instanceof SchedulerCommand){
            System.out.println("yes");
            SchedulerCommand sc = (SchedulerCommand)o3;
            if (sc.getTask() != null){
                System.out.println("yes " + sc.getTask().getTaskid());
            }
            if (sc.getTaskExecReq() != null){
                System.out.println("yes " + sc.getTaskExecReq().getReqtype());
            }
            TaskData taskk = sc.getTask();
            System.out.println("MainSchedid " + taskk.getSchedulerid() + " - tasktypeid" + taskk.getTaskTypeId());

            ArrayList<TaskData> taskChainList2 = sc.getTaskChain();
            for (TaskData ti : taskChainList2){
                System.out.println("schedid " + ti.getSchedulerid() + " - name " + ti.getName() + " - " + ti.getClassname());
                // Sits inside the loop, so with two entries for task 400 the check succeeds and
                // prints twice.
                if (sc.isTaskInTaskChainMap(400)){
                    System.out.println("PRESENTE");
                }
            }

            ArrayList<TaskStatus> tsar = sc.getTaskChainStatus();
            for (TaskStatus ti : tsar){
                System.out.println("Status " + ti.getTaskid() + " - " + ti.getExitcode() + " - " + ti.getStatus());
            }

            for (String add : sc.getAdditionalCommandProperties().keySet()){
                System.out.println("[ADDPROPERTIES] " + add + " - " + sc.getAdditionalCommandProperties().get(add));
            }
        }
    }

    /**
     * Fills this instance from e and returns it. Scalar values come from attributes and each is
     * applied only when non-empty, so an absent attribute leaves the current value; creationTime
     * is the exception and is reset to null when missing. Child objects are rebuilt through
     * XMLTools from the first child of each wrapper element.
     */
    @SuppressWarnings("unchecked")
    public Object buildFromXMLElement(Element e) throws XMLException {

        // Set without an emptiness check, unlike every attribute that follows.
        setCommand(e.getAttribute(COMMAND_XML));

        // Integer.parseInt throws NumberFormatException on non-numeric ids; it is a runtime
        // exception and leaves this method as is, not wrapped in XMLException.
        if (StringTools.notEmpty(e.getAttribute(SCHEDULERID_XML))){
            setSchedulerid(Integer.parseInt(e.getAttribute(SCHEDULERID_XML)));
        }

        if (StringTools.notEmpty(e.getAttribute(COMPONENTID_XML))) {
            setComponentId(Integer.parseInt(e.getAttribute(COMPONENTID_XML)));
        }

        if (StringTools.notEmpty(e.getAttribute(COMPONENTTYPEID_XML))) {
            setComponenttypeId(Integer.parseInt(e.getAttribute(COMPONENTTYPEID_XML)));
        }

        if (StringTools.notEmpty(e.getAttribute(GENERALDATA_XML))) {
            setGeneralData(e.getAttribute(GENERALDATA_XML));
        }

        // Goes through the String setter, so only "true" ignoring case turns the flag on.
        if (StringTools.notEmpty(e.getAttribute(ISSERVICE_XML))) {
            setServiceRequest(e.getAttribute(ISSERVICE_XML));
        }

        if (StringTools.notEmpty(e.getAttribute(ISSERVICELOG_XML))) {
            setServiceLogRequest(e.getAttribute(ISSERVICELOG_XML));
        }

        if (StringTools.notEmpty(e.getAttribute(ISSCHEDULERLOG_XML))) {
            setSchedulerLogRequest(e.getAttribute(ISSCHEDULERLOG_XML));
        }

        if (StringTools.notEmpty(e.getAttribute(LOGLINES_XML))) {
            setLogLines(e.getAttribute(LOGLINES_XML));
        }

        if (StringTools.notEmpty(e.getAttribute(COMMANDID_XML))) {
            setCommandId(e.getAttribute(COMMANDID_XML));
        }

        if (StringTools.notEmpty(e.getAttribute(TRANSFER_FILEPATH_XML))) {
            setTransferFilePath(e.getAttribute(TRANSFER_FILEPATH_XML));
        }

        // Boolean.parseBoolean likewise treats only "true" ignoring case as true.
        if (StringTools.notEmpty(e.getAttribute(IS_FILE_TRANSFER_COMPRESSION_ENABLED))) {
            setIsFileCompressionEnabled(Boolean.parseBoolean(e.getAttribute(IS_FILE_TRANSFER_COMPRESSION_ENABLED)));
        }

        String szCreationTime = e.getAttribute(CREATIONTIME_XML);
        // A missing attribute clears any earlier creation time rather than keeping it.
        if (StringTools.notEmpty(szCreationTime)) {
            creationTime = DateTools.toDate(szCreationTime);
        } else {
            creationTime = null;
        }

        // getElementsByTagName searches all descendants in document order; only the first match is
        // used.
        NodeList nodelist = e.getElementsByTagName(TASKINTERFACE_XML);
        Element el;
        if (nodelist!=null && nodelist.getLength()>0) {
            el = (Element) nodelist.item(0);
            // Rebuilt from the wrapper's first child node, the element that
            // XMLTools.appendObjectTo placed there in toXMLElement.
            task = (TaskData) XMLTools.readObjectFrom(el.getFirstChild());
        }

        nodelist = e.getElementsByTagName(TASKEXECREQ_XML);
        if (nodelist!=null && nodelist.getLength()>0) {
            el = (Element) nodelist.item(0);
            // An empty wrapper leaves any earlier execution request in place.
            if (el.getFirstChild() != null){
                taskExecReq = (TaskExecReq) XMLTools.readObjectFrom(el.getFirstChild());
            }
        }

        nodelist = e.getElementsByTagName(TASK_STATUS_XML);
        if (nodelist!=null && nodelist.getLength()>0) {
            el = (Element) nodelist.item(0);
            // Same pattern: an empty TASK_STATUS wrapper keeps the current status.
            if (el.getFirstChild() != null){
                taskStatus = (TaskStatus) XMLTools.readObjectFrom(el.getFirstChild());
            }
        }

        nodelist = e.getElementsByTagName(ADDITIONALPROPERTIES_XML);
        if (nodelist!=null && nodelist.getLength()>0) {
            el = (Element) nodelist.item(0);
            // The first child is the CDATA section written by toXMLElement; its text is Base64
            // decoded into Properties and copied into a new map that replaces any earlier one.
            if (el.getFirstChild() != null){
                // get the cdata and decode
                Properties receivedp= PropertiesTools.fromBase64String(el.getFirstChild().getNodeValue());
                additionalCommandProperties = new HashMap<String,String>();
                Enumeration<Object> en = receivedp.keys();
                while (en.hasMoreElements()){
                    // Properties.keys yields Objects, so each key is cast to String before
                    // copying.
                    String key= (String)en.nextElement();
                    String value = receivedp.getProperty(key);
                    additionalCommandProperties.put(key, value);
                }
            }
        }
        //taskChain
        boolean hasData = true;
        // Probes TASKCHAIN0, TASKCHAIN1 and so on until a name is missing; with two chained tasks
        // it reads indexes 0 and 1 and stops at TASKCHAIN2. A gap in the numbering ends reading
        // there, and entries are appended to any list already held.
        int i = 0;
        while (hasData){
            nodelist = e.getElementsByTagName(TASKCHAIN_XML+i);
            if (nodelist!=null && nodelist.getLength()>0) {
                el = (Element) nodelist.item(0);
                // An empty wrapper still advances the index, so entries after it are read.
                if (el.getFirstChild() != null){
                    TaskData ti = (TaskData) XMLTools.readObjectFrom(el.getFirstChild());
                    if (taskChain == null){
                        taskChain = new ArrayList<TaskData>();
                    }
                    taskChain.add(ti);
                }
                // Without this increment the loop would look up the same name forever.
                i++;
            }else{
                hasData = false;
            }
        }
        //taskChainStatus
        hasData= true;
        // Same probing for statuses under the TASKCHAINSTATUS prefix, restarting the index at 0.
        i = 0;
        while (hasData){
            nodelist = e.getElementsByTagName(TASKCHAINSTATUS_XML+i);
            if (nodelist!=null && nodelist.getLength()>0) {
                el = (Element) nodelist.item(0);
                if (el.getFirstChild() != null){
                    TaskStatus ti = (TaskStatus) XMLTools.readObjectFrom(el.getFirstChild());
                    if (taskChainStatus == null){
                        taskChainStatus = new ArrayList<TaskStatus>();
                    }
                    taskChainStatus.add(ti);
                }
                i++;
            }else{
                hasData = false;
            }
        }
        return this;
    }

    /**
     * Creates one element in father's document, appends it to father, then adds attributes and
     * children and returns it. Every name written here must match what buildFromXMLElement looks
     * for.
     */
    public Element toXMLElement(Element father) {
        Document doc;
        doc = father.getOwnerDocument();
        // getClass().getName() gives the fully qualified runtime class name, so a subclass writes
        // its own name.
        Element e = doc.createElement(getClass().getName());
        father.appendChild(e);

        // Command and scheduler id are passed without a null check, unlike the optional attributes
        // below.
        XMLTools.setAttribute(e, COMMAND_XML, command);
        XMLTools.setAttribute(e, SCHEDULERID_XML, schedulerid);

        if (generalData != null) {
            XMLTools.setAttribute(e, GENERALDATA_XML, generalData);
        }
        if (componentId != null) {
            XMLTools.setAttribute(e, COMPONENTID_XML, componentId);
        }
        if (componenttypeId != null) {
            XMLTools.setAttribute(e, COMPONENTTYPEID_XML, componenttypeId);
        }
        if (commandId != null) {
            XMLTools.setAttribute(e, COMMANDID_XML, commandId);
        }
        if (creationTime != null) {
            XMLTools.setAttribute(e, CREATIONTIME_XML, creationTime);
        }
        if (logLines != null) {
            XMLTools.setAttribute(e, LOGLINES_XML, logLines);
        }
        if (transferFilePath != null) {
            XMLTools.setAttribute(e, TRANSFER_FILEPATH_XML, transferFilePath);
        }

        // Compression, service and service-log flags are always written as "true" or "false", so a
        // reader always finds them.
        if (isFileCompressionEnabled) {
            XMLTools.setAttribute(e, IS_FILE_TRANSFER_COMPRESSION_ENABLED, Boolean.TRUE.toString());
        } else {
            XMLTools.setAttribute(e, IS_FILE_TRANSFER_COMPRESSION_ENABLED, Boolean.FALSE.toString());
        }

        if (isServiceRequest) {
            XMLTools.setAttribute(e, ISSERVICE_XML, Boolean.TRUE.toString());
        } else {
            XMLTools.setAttribute(e, ISSERVICE_XML, Boolean.FALSE.toString());
        }

        if (isServiceLogRequest) {
            XMLTools.setAttribute(e, ISSERVICELOG_XML, Boolean.TRUE.toString());
        } else {
            XMLTools.setAttribute(e, ISSERVICELOG_XML, Boolean.FALSE.toString());
        }

        // Written only when set; a reader that finds no attribute keeps its default false.
        if (isSchedulerLogRequest) {
            XMLTools.setAttribute(e, ISSCHEDULERLOG_XML, Boolean.TRUE.toString());
        }

        Element el;
        if (task != null) {
            el = doc.createElement(TASKINTERFACE_XML);
            e.appendChild(el);
            XMLTools.appendObjectTo(task, el);
        }

        if (taskExecReq != null) {
            el = doc.createElement(TASKEXECREQ_XML);
            e.appendChild(el);
            XMLTools.appendObjectTo(taskExecReq, el);
        }

        // TASK STATUS
        if (taskStatus != null) {
            el = doc.createElement(TASK_STATUS_XML);
            e.appendChild(el);
            XMLTools.appendObjectTo(taskStatus, el);
        }

        // taskChain
        if (taskChain != null){
              // The element name carries the position, e.g. the third task goes under TASKCHAIN2,
              // which is how buildFromXMLElement restores order.
              for (int i=0; i<taskChain.size(); i++){
                  el = doc.createElement(TASKCHAIN_XML+i);
                  e.appendChild(el);
                  XMLTools.appendObjectTo(taskChain.get(i), el);
              }
        }
        // taskChainStatus
        if (taskChainStatus != null){
              // Statuses are numbered independently of tasks, so both lists start at index 0.
              for (int i=0; i<taskChainStatus.size(); i++){
                  el = doc.createElement(TASKCHAINSTATUS_XML+i);
                  e.appendChild(el);
                  XMLTools.appendObjectTo(taskChainStatus.get(i), el);
              }
        }


        // ADDITIONSLPROPERTIES
        if (additionalCommandProperties != null) {
            // Copied into Properties because PropertiesTools encodes that type; Properties is a
            // Hashtable and rejects null keys or values with NullPointerException.
            java.util.Properties ptosend = new java.util.Properties();
            for(String st: additionalCommandProperties.keySet()){
                ptosend.put(st,additionalCommandProperties.get(st));
            }
            Element el2;
            CDATASection cdatasction = null;
            el2 = doc.createElement(ADDITIONALPROPERTIES_XML);
            // The map travels as Base64 text in a CDATA section, so keys and values need no XML
            // escaping; buildFromXMLElement decodes it from this node.
            cdatasction = doc.createCDATASection(PropertiesTools.toBase64String(ptosend));
            el2.appendChild(cdatasction);
            e.appendChild(el2);
        }


        return e;
    }


    /**
     * Fluent alternative to the setters, covering only command, id, scheduler id, creation time,
     * execution request, task data and task status; everything else keeps its default and must be
     * set on the built command.
     */
    public static class Builder {

        private String command;
        private String commandId;
        private Date creationTime;
        private Integer schedulerId;
        private TaskExecReq taskExecReq;
        private TaskData taskData;
        private TaskStatus taskStatus;

        public Builder(String command) {
            this.command = command;
        }

        /**
         * The int is boxed into Integer; without this call the built command's scheduler id stays
         * null.
         */
        public Builder schedulerId(int id) {
            schedulerId = id;
            return this;
        }

        public Builder id(String commandId) {
            this.commandId = commandId;
            return this;
        }

        public Builder taskExecReq(TaskExecReq ter) {
            taskExecReq = ter;
            return this;
        }

        public Builder taskData(TaskData data) {
            taskData = data;
            return this;
        }

        public Builder taskStatus(TaskStatus status) {
            taskStatus = status;
            return this;
        }

        public Builder ts(Date creationTime) {
            this.creationTime = creationTime;
            return this;
        }

        /**
         * Each call makes a new command from the builder's current values; the task, request and
         * status objects are shared with the builder, not copied.
         */
        public SchedulerCommand build() {
            return new SchedulerCommand(this);
        }
    }

    /**
     * Copies the builder's seven values; chains, flags, property map and the other ids stay at
     * their defaults.
     */
    public SchedulerCommand(Builder builder) {
        command = builder.command;
        commandId = builder.commandId;
        schedulerid = builder.schedulerId;
        task = builder.taskData;
        creationTime = builder.creationTime;
        taskExecReq = builder.taskExecReq;
        taskStatus = builder.taskStatus;
    }
}
