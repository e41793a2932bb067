/*
 * Extends the scheduler contract with a registry of scheduler ids that can be checked, registered,
 * unregistered or reloaded from a list.
 */
package com.lorvitec.scheduler;

import java.util.ArrayList;

public interface SchedulerSupervisorInterface extends SchedulerInterface {
  public boolean isSchedulerRegistered(Integer schedulerid);

  public boolean registerScheduler(Integer schedOfflineID);

  public boolean unregisterScheduler(Integer schedOfflineID);

  public void reloadSchedulerList(ArrayList<Integer> list) throws Exception;
}
