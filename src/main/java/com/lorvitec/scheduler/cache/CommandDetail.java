package com.lorvitec.scheduler.cache;

import com.lorvitec.cpit.messaging.message.Message;
import com.lorvitec.scheduler.data.CommandExecutionStatus;
import com.lorvitec.scheduler.data.CommandType;
import com.lorvitec.scheduler.data.ExecutionStatus;
import com.lorvitec.scheduler.message.SchedulerCommand;

import java.util.Date;

/**
 * Holds a scheduler command queued for transmission to the scheduler, together
 * with its execution status and the response received.
 */
final class CommandDetail {

  /** Id identifying the command. */
  private final String commandId;
  /** Scheduler command. */
  private final SchedulerCommand command;
  /** Command creation time. */
  private final Date creationTime;
  /**
   * Null until setSchedulerResponse is called.
   */
  private Message responseMessage;
  /**
   * Status of the command execution.
   */
  private ExecutionStatus commandStatus;
  /** Type of command sent to scheduler. */
  private CommandType commandType;

  /**
   * Refreshed on every status update but not when a response is stored. The file-transfer timeout
   * is measured from this time, not from creationTime.
   */
  private Date activityTs = null;
  // 45 seconds
  private static final int FILE_TRANSFER_TIMEOUT = 45 * 1000;

  /**
   * @param commandId Id of the command
   * @param cmd Scheduler command
   * @param creationTime Command creation time
   */
  public CommandDetail(String commandId, SchedulerCommand cmd, Date creationTime) {
    this.commandId = commandId;
    this.command = cmd;
    this.creationTime = creationTime;
    commandStatus = ExecutionStatus.PENDING;
    activityTs = new Date();
    setCommandType(command);
  }

  /**
   * Sets the type of the command to be sent to the scheduler.
   * 
   * @param command Command to be executed at scheduler.
   */
  private void setCommandType(final SchedulerCommand command) {
    // A command name not listed below, including null, maps to OTHER. serviceKill,
    // serviceSchedule, serviceStop and serviceStatus all map to SERVICE_STATUS.
    String szCommand = command.getCommand();
    if ("schedulerLog".equals(szCommand)) {
      commandType = CommandType.SCHEDULER_LOG;
    } else if ("schedulerStatus".equals(szCommand)) {
      commandType = CommandType.SCHEDULER_STATUS;
    } else if ("serviceKill".equals(szCommand) || "serviceSchedule".equals(szCommand) || "serviceStop".equals(szCommand)
        || "serviceStatus".equals(szCommand)) {
      commandType = CommandType.SERVICE_STATUS;
    } else if ("serviceLog".equals(szCommand)) {
      commandType = CommandType.SERVICE_LOG;
    } else if ("fileTransfer".equals(szCommand)) {
      commandType = CommandType.FILE_TRANSFER;
    } else {
      commandType = CommandType.OTHER;
    }

  }

  /**
   * Updates the current status of the command being executed.
   * Completed, error and in-progress statuses are taken over; the activity timestamp is always refreshed.
   * 
   */
  public void updateCommandExecutionStatus(CommandExecutionStatus cmdExecutionStatus) {
    // Any other status, such as PENDING, leaves commandStatus unchanged but still counts as
    // activity.
    if (cmdExecutionStatus.getStatus() == ExecutionStatus.COMPLETED) {
      commandStatus = ExecutionStatus.COMPLETED;
    } else if (cmdExecutionStatus.getStatus() == ExecutionStatus.ERROR) {
      commandStatus = ExecutionStatus.ERROR;
    } else if (cmdExecutionStatus.getStatus() == ExecutionStatus.IN_PROGRESS) {
      commandStatus = ExecutionStatus.IN_PROGRESS;
    }
    activityTs = new Date();
  }

  /**
   * Stores the response from the scheduler and marks the command as completed.
   * 
   * @param rMessage Response message from the scheduler.
   */
  public void setSchedulerResponse(final Message rMessage) {
    // Marks the command COMPLETED whatever its current status, including ERROR.
    responseMessage = rMessage;
    commandStatus = ExecutionStatus.COMPLETED;
  }

  /**
   * Returns the unique id of execution command.
   * 
   * @return Returns the unique id of execution command.
   */
  public String getCommandId() {
    return commandId;
  }

  /**
   * Returns the SchedulerCommand object of the command.
   * 
   * @return Returns the SchedulerCommand object of the command
   */
  public SchedulerCommand getCommand() {
    return command;
  }

  /**
   * Builds a new snapshot on each call, so changes to it do not reach this command.
   */
  public CommandExecutionStatus getCommandExecutionStatus() {
    CommandExecutionStatus status = new CommandExecutionStatus();
    status.setCommandId(commandId);
    status.setStatus(commandStatus);
    status.setCommandType(commandType);

    // A file transfer counts as in progress only while it is IN_PROGRESS and its last activity is
    // under 45 s old. For example, an update 46 s ago gives false, even though commandStatus is
    // still IN_PROGRESS.
    boolean isExecutionInProgress = "fileTransfer".equals(command.getCommand()) && commandStatus == ExecutionStatus.IN_PROGRESS
        && (System.currentTimeMillis() - activityTs.getTime()) < FILE_TRANSFER_TIMEOUT;
    status.setIsExecutionInProgress(isExecutionInProgress);
    return status;
  }

  /**
   * Returns the response returned by the scheduler.
   * 
   * @return Returns the response returned by the scheduler.
   */
  public Message getSchedulerResponse() {
    return this.responseMessage;
  }

  /**
   * Returns the type of command to be sent to the scheduler.
   * 
   * @return Returns the type of command to be sent to the scheduler.
   */
  public CommandType getCommandType() {
    return this.commandType;
  }

	public Date getCreationTime() {
		return creationTime;
	}

}
