package com.lorvitec.scheduler.cache;

import com.lorvitec.cpit.messaging.message.Message;
import com.lorvitec.scheduler.data.CommandExecutionStatus;
import com.lorvitec.scheduler.exception.UnknownCommandException;
import com.lorvitec.scheduler.exception.UnknownSchedulerException;
import com.lorvitec.scheduler.message.SchedulerCommand;
import com.lorvitec.scheduler.message.SchedulerCommandList;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Maintains a cache with all the info related to the scheduler commands,
 * kept in memory per scheduler.
 */
public class SchedulerCommandCache {
  /** Singleton instance. */
  private static volatile SchedulerCommandCache INSTANCE;
  /**
   * Manages the commands for schedulers.
   */
  private ConcurrentMap<Integer/*schedulerID*/, SchedulerCommandManager> schedulerCommandDetailMap
        = new ConcurrentHashMap<Integer, SchedulerCommandManager>(3);

  /**
   * TER_ ids are built from the task execution request id, so a repeated request gets the same id.
   * SVC_ and GC_ ids carry a random UUID. Only TER_ commands are exempt from the age-based
   * eviction in SchedulerCommandManager.
   */
  public static final String TER_COMMAND_PREFIX = "TER_";

  public static final String SVC_COMMAND_PREFIX = "SVC_";

  public static final String GENERIC_COMMAND_PREFIX = "GC_";

  /**
   * Creates a new instance of the manager.
   */
  private SchedulerCommandCache() {
  }

  /**
   * Singleton instance.
   * @return Returns singleton instance of the object.
   */
  public static SchedulerCommandCache getInstance() {
    // Created on the first call. The lock is taken only while INSTANCE is still null.
    if (INSTANCE == null) {
      synchronized (SchedulerCommandCache.class) {
        if (INSTANCE == null) {
          INSTANCE = new SchedulerCommandCache();
        }
      }
    }
    return INSTANCE;
  }

  /**
   * Prepares for scheduler to accept command.
   * @param schedulerID Id of scheduler.
   */
  public void addScheduler(final int schedulerID) {
    // Registering a scheduler that is already known does nothing, so its queued commands are kept.
    if (!isSchedulerRegistered(schedulerID)) {
      schedulerCommandDetailMap.putIfAbsent(schedulerID, new SchedulerCommandManager(schedulerID));
    }
  }

  /**
   * Adds a command that needs to be fetched by the scheduler as soon as possible.
   * @param schedulerID Id of scheduler.
   * @param cmdInfo Scheduler command.
   * @return Returns a unique id identifying the command.
   */
  public String addCommand(final int schedulerID, final SchedulerCommand cmdInfo) {
    // Every per-scheduler call below throws UnknownSchedulerException for a scheduler that is not
    // registered. This call returns null if the command id is empty or already queued, for example
    // when the same task execution request is added twice.
    if (!isSchedulerRegistered(schedulerID)) {
      throw new UnknownSchedulerException("Scheduler #: " + schedulerID + " not registered.");
    }
    return this.schedulerCommandDetailMap.get(schedulerID).addCommand(cmdInfo);
  }

  /**
   * Returns the list of all the commands messages for the scheduler.
   * @param schedulerID Id of scheduler.
   * @return Returns SchedulerCommandList containing the list of commands for the scheduler.
   */
  public SchedulerCommandList getCommandsForScheduler(final int schedulerID) throws UnknownSchedulerException {
    if (!isSchedulerRegistered(schedulerID)) {
      throw new UnknownSchedulerException("Scheduler #: " + schedulerID + " not registered.");
    }
    // Returns every cached command, whatever its status, ordered by creation time.
    return this.schedulerCommandDetailMap.get(schedulerID).getPendingCommands();
  }

  /**
   * Returns the response recieved from the scheduler for the command being fetched.
   * @param schedulerID Id of scheduler
   * @param szCommandId Id of the scheduler command
   * @return Returns the response message from the scheduler.
   */
  public Message getMessageResponseForCommand(final int schedulerID, final String szCommandId) {
    if (!isSchedulerRegistered(schedulerID)) {
      throw new UnknownSchedulerException("Scheduler #: " + schedulerID + " not registered.");
    }
    // The result is null until the scheduler's response has been stored. An unknown or evicted
    // command id throws UnknownCommandException.
    return this.schedulerCommandDetailMap.get(schedulerID).getMessageFromScheduler(szCommandId);
  }

  /**
   * Removes a command from the cache manager.
   * @param schedulerID Id of scheduler
   * @param szCommandId Id of the scheduler command
   * @return Returns true if the command was found and removed.
   */
  public boolean acknowledgeAndRemoveCommand(final int schedulerID, final String szCommandId) throws UnknownSchedulerException, UnknownCommandException {
    if (!isSchedulerRegistered(schedulerID)) {
      throw new UnknownSchedulerException("Scheduler #: " + schedulerID + " not registered.");
    }
    // Returns false rather than throwing when the command is unknown or has already been evicted.
    return this.schedulerCommandDetailMap.get(schedulerID).removeCommand(szCommandId);
  }

  /**
   * Updates the local cache with realtime command execution status
   * @param schedulerID Id of scheduler
   * @param szCommandId Id of scheduler command
   * @param cmdExecutionStatus Current command execution status
   */
  public void updateCommandStatus(final int schedulerID, final String szCommandId, final CommandExecutionStatus cmdExecutionStatus) {
    if (!isSchedulerRegistered(schedulerID)) {
      throw new UnknownSchedulerException("Scheduler #: " + schedulerID + " not registered.");
    }
    // Throws UnknownCommandException for an unknown or evicted command id.
    this.schedulerCommandDetailMap.get(schedulerID).updateCommandExecutionStatus(szCommandId, cmdExecutionStatus);
  }

  /**
   * Updates the local cache with response from scheduler
   * @param schedulerID Id of scheduler
   * @param szCommandId Id of scheduler command
   * @param response Response message from the scheduler
   */
  public void updateResponseForCommand(final int schedulerID, final String szCommandId, final Message response) {
    if (!isSchedulerRegistered(schedulerID)) {
      throw new UnknownSchedulerException("Scheduler #: " + schedulerID + " not registered.");
    }
    // Storing a response also marks the command COMPLETED.
    this.schedulerCommandDetailMap.get(schedulerID).updatePendingCommandResponse(szCommandId, response);
  }

  /**
   * Get the current local execution status of the command
   * @param schedulerID Id of scheduler
   * @param szCommandId Id of scheduler command
   * @return Command execution status status
   */
  public CommandExecutionStatus getCommandExecutionStatus(final int schedulerID, final String szCommandId) throws UnknownSchedulerException, UnknownCommandException {
    if (!isSchedulerRegistered(schedulerID)) {
      throw new UnknownSchedulerException("Scheduler #: " + schedulerID + " not registered.");
    }
    return this.schedulerCommandDetailMap.get(schedulerID).getCommandExecutionStatus(szCommandId);
  }

  /**
   * Utility method to check if scheduler is registered locally or not.
   * @param schedulerID  Id of scheduler
   * @return Returns true if the scheduler is registered with the manager
   */
  public boolean isSchedulerRegistered(final int schedulerID) throws UnknownSchedulerException {
    // Registered from addScheduler until removeScheduler.
    return this.schedulerCommandDetailMap.containsKey(schedulerID);
  }

  /**
   * Removes the scheduler and its associated data.
   * @param schedulerID Id of scheduler
   */
  public SchedulerCommandManager removeScheduler(final int schedulerID) {
    // Returns the removed manager, or null if none was registered. Its queued commands are dropped
    // with it.
    return this.schedulerCommandDetailMap.remove(schedulerID);
  }

  /**
   * @return a copy of the registered scheduler ids
   */
  public Set<Integer> getSchedulers() {
    // A copy, so callers can iterate over it while schedulers are added or removed.
    return new HashSet<Integer>(schedulerCommandDetailMap.keySet());
  }
}
