/*
 * Declares how services are run and tracked by id: scheduling with or without timing, unscheduling
 * or killing, reading and setting status, pool shutdown and restart, counters and log lines.
 */
package com.lorvitec.scheduler;

import com.lorvitec.scheduler.data.ServiceStatus;
import com.lorvitec.scheduler.task.AbstractService;

import java.util.HashMap;
import java.util.Vector;

public interface ServiceExecutorInterface {

  /**
   * delay and period are primitive longs, so they cannot be null, and the one-argument overload
   * below takes no timing values at all.
   */
  public abstract void schedule(final AbstractService service, final long delay, final long period);

  public abstract void schedule(final AbstractService service);

  public boolean unschedule(Integer serviceid);

  public boolean kill(Integer serviceid);

  public ServiceStatus getServiceStatusObject(Integer servID);

  public String getServiceStatus(Integer servID);

  public boolean isServiceInStatus(Integer servID, String status);

  public void setServiceStatus(Integer servID, String status);

  public void shutdownPool();

  public void restartPool();

  public void increaseServiceCounters(Integer serviceid);

  public void increaseSaverCounters(Integer serviceid);

  public void resetCounters(Integer serviceid);

  public Vector<String> getServiceLog(Integer serviceid, Integer rows, HashMap<String, String> params);

}
