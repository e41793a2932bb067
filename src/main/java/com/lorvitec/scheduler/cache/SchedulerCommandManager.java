package com.lorvitec.scheduler.cache;

import com.lorvitec.cpit.messaging.message.Message;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.scheduler.data.CommandExecutionStatus;
import com.lorvitec.scheduler.exception.UnknownCommandException;
import com.lorvitec.scheduler.message.SchedulerCommand;
import com.lorvitec.scheduler.message.SchedulerCommandList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Manages all the scheduler commands for a given schedulerid.
 */
final class SchedulerCommandManager {
  /** SchedulerId */
  private final int schedulerId;
  /** Map of commandId -> Command Details. */
  private final Map<String, CommandDetail> commandMap;

  /**
   * Maximum number of cached commands per scheduler. Once a put exceeds it, the entry inserted
   * earliest is evicted, TER_ commands included.
   */
  protected static final int MAX_ENTRIES = 100;

  /**
   * Non-TER commands expire after 5 minutes (300000 ms).
   */
  protected static final int MAX_CMD_TTL = 5 * 60 * 1000;

  /**
   * Creates an instance of this class.
   * @param schedulerID Scheduler id
   */
  public SchedulerCommandManager(final int schedulerID) {
    this.schedulerId = schedulerID;
    // Insertion-ordered map. removeEldestEntry runs only after a put, and only the eldest entry is
    // examined. So expired commands stay until the next addCommand, and an expired GC_ entry
    // queued behind an unexpired TER_ eldest is not removed.
    commandMap = new LinkedHashMap<String, CommandDetail>() {
      private static final long serialVersionUID = 1L;

      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CommandDetail> eldest) {
        //non TER commands are also cleared by max age
        boolean isTERCommand = eldest.getValue().getCommandId().startsWith(SchedulerCommandCache.TER_COMMAND_PREFIX);
        boolean isTTLExpired = (System.currentTimeMillis() - eldest.getValue().getCreationTime().getTime()) > MAX_CMD_TTL;
        // For example, a put that brings the map to 101 entries evicts the eldest. An SVC_ eldest
        // created 6 minutes ago is evicted on the next put even when the map is under the cap.
        return size() > MAX_ENTRIES || (!isTERCommand && isTTLExpired);
      }
    };
  }

  /**
   * Returns the scheduler id.
   * @return the scheduler id
   */
  public int getSchedulerId() {
    return this.schedulerId;
  }

  /**
   * Fetches the current pending commands for the scheduler for execution
   * @return Returns the current pending commands for the scheduler for execution
   */
  public synchronized SchedulerCommandList getPendingCommands() {
    // Entries are not removed by being fetched. They stay until removeCommand runs or they are
    // evicted.
    List<SchedulerCommand> cmdList = new ArrayList<SchedulerCommand>();
    this.loadCommands(cmdList);
    return new SchedulerCommandList(cmdList);
  }

  /**
   * Returns the execution status of a command.
   * @param szCommandId Id of the command
   * @return the command execution status
   */
  public synchronized CommandExecutionStatus getCommandExecutionStatus(String szCommandId) throws UnknownCommandException {
    if (!this.commandMap.containsKey(szCommandId)) {
      throw new UnknownCommandException("Unknown command: " + szCommandId);
    }

    return commandMap.get(szCommandId).getCommandExecutionStatus();
  }

  /**
   * Returns the response received from the scheduler for the command.
   * @param szCommandId Id of the command
   */
  public synchronized Message getMessageFromScheduler(String szCommandId) throws UnknownCommandException {
    if (!this.commandMap.containsKey(szCommandId)) {
      throw new UnknownCommandException("Unknown command: " + szCommandId);
    }
    return commandMap.get(szCommandId).getSchedulerResponse();
  }

  /**
   * Adds the scheduler command to be processed by the scheduler.
   * @param cmdInfo Add a new command info.
   */
  public synchronized String addCommand(final SchedulerCommand cmdInfo) {
    // A TER_ id that is already present means the same request is queued, so nothing is added and
    // null is returned.
    String szCommandId = getIdForCommand(cmdInfo);
    if (!StringTools.isEmpty(szCommandId) && !this.commandMap.containsKey(szCommandId)) {
      Date creationTime = new Date();
      // The id and creation time are written into the caller's own command object, which
      // CommandDetail keeps.
      cmdInfo.setCommandId(szCommandId);
      cmdInfo.setCreationTime(creationTime);
      commandMap.put(szCommandId, new CommandDetail(szCommandId, cmdInfo, creationTime));
      return szCommandId;
    }
    return null;
  }

  /**
   * Updates the pending command map with the response received for the command.
   * @param szCommandId Command id whose response is stored.
   * @param message Response received for the command.
   */
  public synchronized void updatePendingCommandResponse(final String szCommandId, final Message message) throws UnknownCommandException {
    if (!this.commandMap.containsKey(szCommandId)) {
      throw new UnknownCommandException("Unknown command: " + szCommandId);
    }
    commandMap.get(szCommandId).setSchedulerResponse(message);
  }

  /**
   * Updates the pending command map with the current status of the command execution at the client.
   * @param szCommandId Command id whose execution status is being updated..
   */
  public synchronized void updateCommandExecutionStatus(final String szCommandId, final CommandExecutionStatus cmdExecutionStatus) {
    if (!this.commandMap.containsKey(szCommandId)) {
      throw new UnknownCommandException("Unknown command: " + szCommandId);
    }
    commandMap.get(szCommandId).updateCommandExecutionStatus(cmdExecutionStatus);
  }

  /**
   * Removes the command from pending commands after the receipt of response from the scheduler.
   * @param commandId
   */
  public synchronized boolean removeCommand(final String commandId) {
    return this.commandMap.remove(commandId) != null;
  }

  /**
   * Returns if the command is associated with a task or not.
   * @param cmd Scheduler command.
   * @return Returns true if the command is associated with a TER.
   */
  private boolean hasTaskExecReqId(final SchedulerCommand cmd) {
    // A TER_ id requires both the request and its id to be non-null.
    return ( cmd.getTaskExecReq()!= null && cmd.getTaskExecReq().getTaskexecreqid() != null );
  }

  /**
   * Returns the id to be used for the command from the command.
   * If the command is not associated with task, a random id is generated.
   * @param cmdInfo Scheduler command
   * @return The identifying id for the command.
   */
  private String getIdForCommand(final SchedulerCommand cmdInfo) {
	  // Order matters: a command with a task execution request id gets a TER_ id even when it is
	  // also a service request.
	  if ( hasTaskExecReqId(cmdInfo) ) {
		  return SchedulerCommandCache.TER_COMMAND_PREFIX + cmdInfo.getTaskExecReq().getTaskexecreqid().toString();
	  }
	  //service commands get the service prefix
	  else if ( cmdInfo.isServiceRequest() || cmdInfo.isServiceLogRequest() ) {
	    return SchedulerCommandCache.SVC_COMMAND_PREFIX + UUID.randomUUID();
	  }
	  else {
		  return SchedulerCommandCache.GENERIC_COMMAND_PREFIX + UUID.randomUUID();
	  }

  }

  /**
   * Collects all cached commands, sorted by creation time.
   * @param cmdList List of commands that need to be sent to the scheduler.
   */
  private void loadCommands(final List<SchedulerCommand> cmdList) {

    for (Map.Entry<String, CommandDetail> entry : commandMap.entrySet() ) {
      cmdList.add(entry.getValue().getCommand());
    }

    // Sorts by the creation time stamped in addCommand. The sort is stable, so commands created in
    // the same millisecond keep their insertion order.
    Collections.sort(cmdList, new Comparator<SchedulerCommand>() {
      @Override
      public int compare(SchedulerCommand cmd1, SchedulerCommand cmd2) {
        return cmd1.getCreationTime().compareTo(cmd2.getCreationTime());
      }
    });
  }

}
