package com.lorvitec.scheduler.commander;

import com.lorvitec.scheduler.SchedulerException;
import com.lorvitec.scheduler.SchedulerInterface;
import com.lorvitec.scheduler.data.TaskData;
import com.lorvitec.scheduler.data.TaskExecReq;
import com.lorvitec.scheduler.data.TaskStatus;
import com.lorvitec.scheduler.message.SchedulerCommand;
import com.lorvitec.scheduler.message.TaskRunMessage;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

	/**
	 * Scheduler Commander. Represents the necessary interface to permit integration with 
	 * the scheduler. It requires a set of features in order to work properly
	 * and to know the application commands ({@code #CMD_XXXXX} fields). Any new 
	 * implementation should provide the interface to get tasks to be scheduled, list of recovery tasks, 
	 * a TCP/IP service to attend external requests (recovery behaviours described in the package information 
	 of this module. java desc: package-info.java)
	 * 
	 * For scheduler recover purposes all tasks at recovery folder should exists in the repository and the object that implements this interface 
	 * should implement feature to list this files in order to be able to remove the tasks once the execution is normalized
	 * 
	 * different {@code SchedulerCommanderInterface} provides diffrent {@code CheduleTask} types, some of them could exoteric, in fact, this objects only indicate what to do implement the {@code SchedulerExecutor} but it 
	 * load the java class at runtime using the java classloader
	 * 
	 * this interface and the scheduler doesn't assume any task description or any execution logic so the system will work asuming 
	 * this object instances are the entry point to identify the task and launch the scheduler executor
	 * */
	public interface SchedulerCommanderInterface {

		/**
		 * Command for "KILL" command let commander knwos the caller request to execute a kill over the task execution
		 */
		public static final String CMD_KILL="KILL";

		/**
		 * Command "RUN" represents a request to Run a task immediately without change scheduling date
		 */
		public static final String CMD_RUN="RUN";
		/**
		 * This command fetch schedule information from the current scheduler object
		 */
		public static final String CMD_SCHEDULE="SCHEDULE";
		/**
		 * User (other components) requests to finish the process by loop controller. for example, if a the interface implments a socket listener the loop ends without further processing( without pending requests in the request stack)
		 */
		public static final String CMD_STOP="STOP";
		/**
		 * Requests to shutdown the server. the server services would end with no further processing. no matter if there are pending requests. Some runing tasks wolud leave executing after shutdown
		 */
		public static final String CMD_SHUTDOWN="SHUTDOWN";
		/**
		 * Restart scheduler commander, note wit this command you can change the resource type without reboot the application server. scheduler works constantly
		 */
		public static final String CMD_RESTART="RESTART";
		/**
		 * Suspen current task. this command request the scheduler to STOP the execution of a task, in other words, to stop a task queue.
		 */
		public static final String CMD_SUSPEND="SUSPEND";
		/**
		 * Resume paused task. this command request the commander the need to resume the execution of a task which is "Paused"
		 */
		public static final String CMD_RESUME="RESUME";
		/**
		 * Send Configuration. this command allow send a new configuration to the scheduler command emond to use a parameter to load the new scheduler configuration. this command needs an additional path setting 
		 */
		public static final String CMD_SENDCONF="SENDCONF";
		/**
		 * this command request the reload of a configuration and the rescheduling of existing tasks
		 */
		public static final String CMD_RELOAD="RELOAD";

		/**
		 * Not processed request. indicates this request will be enqueued. processed or not depending on the task status
		 */
		public static final String NOT_PROCESSED_REQUEST="TODO";

		/**
		 * Command to obtain a TaskData to start a service application. Instead it nedds to signal this command you can create a "serviceStart" setting an schedule 
		 */
		public static final String CMD_START_SERVICE = "STARTSVC";
		/**
		 * Service Stop Task Command: This command overwries any implementation in turn implemented by "StopService" field name of the task
		 */
		public static final String CMD_STOP_SERVICE = "STOPSVC";
		/**
		 * Service Kill Task Command: This command overwries any implementation in turn implemented by "KillService" field name of the task. This command is intended to kill a service at low level (OP stystem level by default)
		 */
		public static final String CMD_KILL_SERVICE = "KILLSVC";
		/**
		 * Task Saver check status command. This command indicates Report stage of a service is running 
		 */
		public static final String CMD_RUN_SAVER_SERVICE = "RUNSAVERSVC";
		/**
		 * Task saver service kill . This command is intended to kill report stage of a task service it supposed we just provide visibility about this service. killing that caould impact performance but as this can go too far, this is not recommended by the architecture
		 */
		public static final String CMD_KILL_SAVER_SERVICE = "KILLSAVERSVC";


		/**
		 * Interface fields are implicitly public static final. These two are message prefixes, not
		 * commands. Each ends in a colon and a space so the detail can be appended directly, as in
		 * "Unknown request type: FOO".
		 */
		public static final String REQTYPE_UNKNOWN="Unknown request type: ";
		/**
		 * Prefix for reporting a caught exception. The exception text is appended after the colon
		 * and space.
		 */
		public static final String EXCEPTION_RAISED="Exception raised: ";

		/**
		 * Tranbsaction Interval. Polling interval. the waiting time before process a new request this waiting is done at the begining of a loop before polling the current request
		 */
		public static final long POLLING_PERIOD=1000L;

		/**
		 * Shared constants with scale 0. BigDecimal is immutable, so one instance can serve every
		 * caller. BigDecimal.equals also compares scale, so new BigDecimal("1.0") is not equals to
		 * ONE, while compareTo returns 0 for the pair.
		 */
		public static final BigDecimal ONE=new BigDecimal("1");
		/**
		 * Same scale-0 rule as ONE. new BigDecimal("0.00").equals(ZERO) is false but
		 * compareTo(ZERO) is 0, so test for zero with compareTo or signum rather than equals.
		 */
		public static final BigDecimal ZERO=new BigDecimal("0");
		
		/**
		 * reload parameter. This parameter is defined to be sent as parameter of the RELOAD command 
		 */
		public static final String PAR_RELOAD="scheduler.command.reload.par";
		


		/** 
		 * Command Entry point. it starts the process of listening new events or request to provide access to communicate with the scheduler and execute different
		 * commands. linked to methods defined in this interface.  
		 * 
		 * The implementation of this class determines the type of the service which could be yes, a blocking service or a non-blocking service
		 * example. this method in a socket listener object could listen incoming connection and request for the next connection (or any performed task or 
		 * user intervention), on the other hand it could communicate with other commanders used to connect the scheduler with external systems (workflow, messageing services, etc)
		 */
		public void start();

		/**
		 * Stopt the process of the scheduler commander. any task running on the other hand "should" continue their process 
		 * 
		 * 
		 */
		public void stop();

		/**
		 * retrieves the task status persistent object. this status object represents part of the information stored into table TASKSTATUS. 
		 *
		 *@param id task identifier
		 *@return an instante of TaskStatus class (see com.lorvitec.scheduler.data.TaskStatus) representing the object related to the identifier specified
		 * */
		public TaskStatus getTaskStatus(Integer id);

		/**
		 * Sets Task status for recovery purposes using the data supplied as parameter. tis method also accepts TaskExecReq object indicating changes of scheduling of exitcodes 
		 * which could lead the task to be set to palused or suspended states. Be careful with this method which could alter the recovery task queue and impact the basic functionality of the recovery process
		 *
		 *@param data a list of TaskData defining changes on tasks status
		 *@throws SchedulerException in case the objects not exists or problems with the modification
		 * */
		public void setRecoveryTaskStatus(List<TaskData> data) throws SchedulerException;

		/**
		 * Resets status of enqueued tasks to bring back the scheduling to it valid state. This method iisn't inteded to 
		 * modify the taks scheduling but when the task are enqueued if some of them are in a failure state, this method resets the
		 * status to make available the tasks to run them properly. it should happen automatically when the "updateTaskStatusExitCode" indicates the 
		 * scheduling status, this method can be used manually to exit of unexpected shceduling problems 
		 * 
		 * this method couldn't throw exception because this taks is to avoid issues related with the scheduler bad behaviour and it is thought to apply bulk processing to 
		 * normalize system behaviour
		 *
		 * @param schedulerids the schedulers whose enqueued tasks are reset, or null for all
		 * */
		public void resetEnqueuedTasks(ArrayList<Integer> schedulerids);

		/**
		 * Retrieves list of recorded tasks into system data permanent storage. It supposed specified tasks are available 
		 * it means are represented into java objects of {@code TaskData}. the commander should never return "null" value as result.
		 *
		 *@return a List of TaskData singleton populated to be able to be used by the scheduler
		 *@throws SchedulerException in case we cant produce tasks list  
		 * */
		public List<TaskData> getScheduledTasks(Integer preferredcomponent) throws SchedulerException;

		/**
		 * Retrieves list of not recorded tasks. It supposed specified tasks are not available 
		 * it means are represented into java objects of {@code TaskData}. the commander should never return "null" value as result.(see com.lorvitec.scheduler.data.TaskData class)
		 *
		 *@return a List of TaskData singleton past the tasks that should be scheduled but they are not in the repository
		 *@throws SchedulerException in case we cant produce tasks list, notice this method can consume a lor of resources
		 * */
		public List<TaskData> getNotScheduledTasks(Integer preferredcomponent) throws SchedulerException;

		/**
		 * Retrieve configured services which are enabled for a preferred component is assumes the parameter component id is passed to find enabled services related 
		 * with the parameter id
		 *
		 *@param componentid parameter is used to load services and at thet same time load tasks which can run into the component configure (this parameter is aimed to permit scalability) 
		 *@throws SchedulerException in case we cant produce services list 
		 *@return a List of TaskData singleton populated with the service tasks for the agent client
		 * */
		public List<TaskData> getConfiguredServices(Integer componentid) throws SchedulerException;

		/**
		 * Retrieves list of recorded tasks into system data permanent storage. Tasks should be scheduled with the corresponding priority implementation if it is  used as the task queue definition
		 *
		 *@return a List of TaskData singleton populated to be launched by the scheduler to recover the scheduler control after scheduler shutdation.
		 * */
		public List<TaskData> getRecoveryTasks() throws SchedulerException;

		/**
		 * This method apply changes to a task to indicate it is not scheduled byt the scheduler. it receives an object of {@code TaskData} which represents the task.
		 * any task that is disabled using this method cant have an schedule and , interrupts its run on the next run management cycle. it indicates the task, could be modified
		 * 
		 *@param data TaskData object that should be disabled  
		 *@throws SchedulerException indictates a problem in the process. that could mean we can't start the task currently
		 * */
		public void disableTask(TaskData data)throws SchedulerException;
		
		
		/**
		 * This method applies changes of a task status.
		 * 
		 *@param data TaskStatus object holding the changes
		 *@throws SchedulerException indictates a problem in the process
		 * */
		public void updateTaskStatus(TaskStatus data)throws SchedulerException;
		
		/**
		 * This method applies changes of the status and the next execution of a task.
		 * 
		 *@param data TaskStatus object holding the changes
		 *@throws SchedulerException indictates a problem in the process
		 * */
		public void updateStatusAndNextExecution(TaskStatus data)throws SchedulerException;
		/**
		 * Each of the following methods receives a full TaskStatus, and its name targets a
		 * narrower set of fields than updateTaskStatus. This one targets the status value. Which
		 * fields are actually written is decided by the implementation, and failures surface as
		 * SchedulerException like the documented update methods.
		 */
		public void updateTaskStatusStatus(TaskStatus data)throws SchedulerException;
		/**
		 * Covers two fields in one call: the next execution and the parent task identifier.
		 * updateTaskStatusNextexec and updateTaskStatusTaskidparent cover them one at a time, so
		 * the combined form is for when both change together.
		 */
		public void updateNextExecutionAndTaskidparent(TaskStatus data)throws SchedulerException;
		/**
		 * Parent task identifier on its own. For a change that also moves the next execution, see
		 * updateNextExecutionAndTaskidparent.
		 */
		public void updateTaskStatusTaskidparent(TaskStatus data)throws SchedulerException;
		/**
		 * Last-execution field on its own, taken from the supplied TaskStatus.
		 */
		public void updateTaskStatusLastexec(TaskStatus data)throws SchedulerException;
		/**
		 * Next-execution field on its own. The overload below adds a limitDaysActive flag, and
		 * this one-argument form gives no flag.
		 */
		public void updateTaskStatusNextexec(TaskStatus data)throws SchedulerException;
		/**
		 * Same update with an explicit limitDaysActive flag. The effect of true and false is
		 * defined by the implementation, so callers should not assume the one-argument form
		 * behaves like either value.
		 */
		public void updateTaskStatusNextexec(TaskStatus data,boolean limitDaysActive)throws SchedulerException;
		/**
		 * Exit-code field on its own. The resetEnqueuedTasks description names the exit-code
		 * update as the path that normally brings enqueued tasks back to a valid state, so an
		 * implementation may touch queue status here too.
		 */
		public void updateTaskStatusExitcode(TaskStatus data)throws SchedulerException;


		/**
		 * This method apply changes to a task to indicate it is enabled for the scheduler. it receives an object of {@code TaskData} which represents the task.
		 * 
		 *@param data TaskData object that should be enabled  
		 *@throws SchedulerException indictates a problem in the process
		 * */
		public void enableTask(TaskData data)throws SchedulerException;

		/**
		 * Retrieves the TaskData object using the identifier. the method Return a TaskData object which is free to be modified.
		 * it is supposed task data and details will be represented into the object
		 *
		 *@param ntask Task indentifier for the object 
		 *@param recursive indicates we are supposed to bring everything related to the tasks. Notice this operation can be cost depending on the task to be retrieved.
		 *@return returns TaskData representing the task
		 *@throws SchedulerException in case the task is not present
		 * */
		public TaskData getTask(Integer ntask,boolean recursive)throws SchedulerException;

		/**
		 * This method updates the status of a task execution request.
		 * 
		 *@param data TaskExecReq object whose status should be updated
		 *@throws SchedulerException indictates a problem in the process
		 * */
		public void updateExecReqStatus(TaskExecReq data)throws SchedulerException;

	    /**
	     * Rertrieves task execution properties extended properties. these properties are defined by the user / administrator to 
	     * change task behaviour. these properties are represented by {@code Properties} java object so the scheduler combines these 
	     * values with the default values located in {@code TaskSettings} of the corresponding task
	     *
	     * @param taskid task identifier to retrieve the extended properties
	     * @return properties object to register extra information related wth the task
	     * */
		public Properties getTaskExecProps(Integer taskid)throws SchedulerException;

		/**
		 * Insert a new TaskExecReq into the persistent storage. allowing to inform the scheduler the need to execute information to enqueue a task. Once
		 * the record is inserted the scheduler will pick that on the next execution and will execute it. the object represents the information
		 * dispatched to the scheduler and tells what task, in what order and the action to be taken should respoend to the new request (see {@code com.lorvitec.scheduler.data.TaskExecReq   })
		 * 
		 *@param data indicates de data required for the inserteion
		 *@throws SchedulerException in case the task request can't be inserted
		 * */
		public void insertTaskExecReq(TaskExecReq data)throws SchedulerException;

		/**
		 * Retrieved the flag to summarize if notification is required. Notification would allow the system to notifies external systems the task has executed, it could use topicManager
		 * or any other similar system to communicate that
		 *
		 *
		 * */
		public boolean isNotification();

		/**
		 * change Notification status of the commander. it allows to enable or disable the notification of events when a task finish. 
		 * this flag makes the task to send (or not) the status finish message to the topicMananger
		 *
		 *@param isNotf flag indicating status to see if notification is required
		 * */
		public void setNotification(boolean isNotf);

		/**
		 * submits a command to the scheduler. this method allows developers to control behaviours of the scheduler. it should have into account special commands
		 *
		 *@param command to run a command in particular according with the interface definitions 
		 **/
		public void submitTaskExecutionRequest(SchedulerCommand command)throws SchedulerException;

		/**
		 * make Audit level in case of errors related with a particular task. this is a wider option instead of use a normal log, here we should
		 * record information related with the error using a audit database or some similar solution. This is intended to permit administrator
		 * to control task errors.
		 *
		 *@param level indicates the audit level. this level is the represented using numeriv values from 0 for no information required to 100 for the most severities configuration.
		 *@param mess messages used for the error description audit 
		 **/
		public void audit(Integer level,String mess);
		
		
		/**
		 * retrieves component identifier. the comoponent is represented by an identifier and the schduelr assumes that if is proportioned then it means the task could be launched in a inmediate manner
		 * 
		 */
		public Integer getComponentId(Integer taskid);
		
		/**
		 * retrieves file by the parameters pass as argument. the name , the version, and the sequencte of them. this method could retrieve the lates if sequence pass as zero
		 * 
		 */
		public File getRepositoryFile(String name, String version, String ext, long seq);
		
		/**
		 * retrieves file by the parameters pass as argument. the ,name, version, and platform. 
		 * 
		 */
		public File getRepositoryFile(String name, String version, String platform,String ext, long seq);
		
		
		/**
		 * 
		 *@param topiclist available topic list 
		 *@param taskNotifOnly get broadcast from task which are "notif_only" scope 
		 */
		public List<String> getListOfBroadcastActivities(int topiclist,boolean taskNotifOnly);
		
		/**
		 * permitts developer to get a list of basic descriptions to allow deploy a corresponding object. it means it can be updates, deletes or ranks but we don't have a method to put a new deploy file and change the commander
		 * we consider "not" use the file commander to consume dispatches to the agent..
		 * 
		 * 
		 */
		public List<String> getListOfDeploymentFiles();
		
		/**
		 * method Required to remove a recovered task. it applies some time roling to reduce the impact
		 * 
		 */
		public void removedRecoveredTask(Integer taskid);
		/**
		 * method Required to insert properties that should be used associated with the process. 
		 * 
		 */
		public void insertTaskRunProperties(TaskRunMessage props);
		/**
		 * method to update the execution status
		 * 
		 */
		public void updateTaskExecPCT(Integer taskid,double progress);
		/**
		 * 
		 * indicates if repository is shared with other components. this make the schedule and execution controller to make sure if current object they must to make a long-polling to retrieve the new deployment and taks
		 * objects
		 * 
		 */
		public boolean isRepositoryShared();
		/**
		 * get common name of the implementation 
		 * 
		 */
		public String getType();
		
		/**
		 * binds the commander to the scheduler it serves. newInstance calls it on every new instance before the commander is used
		 * 
		 *@param r the scheduler that receives the commands
		 */
		public void init(SchedulerInterface r);

		/**
		 * 
		 * instantiate new command with the scheduler as parameter to make a bi-directoional communication. this say a commander can call the scheduler that calls the may call the commander
		 * this should be used with a set of properties to permm the custimization of the commander
		 * 
		 * 
		 */
		public SchedulerCommanderInterface newInstance(SchedulerInterface r,Properties props);

	}
