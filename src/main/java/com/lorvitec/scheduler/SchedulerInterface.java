/*
 * Declares the contract for a scheduler: its identity and start date, command handlers that take a
 * SchedulerCommand and return a String, lifecycle calls, a task map, bookkeeping of scheduled,
 * running, stopped and killed executions, service control, and log retrieval. Several command
 * handlers report failure with SchedulerException, while kill, shutdown and restart declare no
 * checked exception.
 */
package com.lorvitec.scheduler;

import com.lorvitec.scheduler.commander.SchedulerCommanderInterface;
import com.lorvitec.scheduler.data.ServiceStatus;
import com.lorvitec.scheduler.data.TaskData;
import com.lorvitec.scheduler.message.SchedulerCommand;
import com.lorvitec.scheduler.message.SchedulerLogMessage;
import com.lorvitec.scheduler.task.AbstractTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;

public interface SchedulerInterface {

  /**
   * Interface fields are implicitly public, static and final, so these three command strings are
   * constants shared by every implementation.
   */
  public static final String RESTART_SCHEDULER = "RESTART";
  public static final String STOP_SCHEDULER = "STOP";
  public static final String CLEAN_SCHEDULER = "CLEAN";

  public Integer getSchedulerid();

  public Date getStartDate();

  public Integer getComponentid();

  public Integer getComponenttypeid();

  public ArrayList<Integer> getScheduleridList();

  public String schedule(SchedulerCommand cmd, boolean isServiceLogRequest) throws SchedulerException;

  public String stop(SchedulerCommand cmd) throws SchedulerException;

  public String kill(SchedulerCommand cmd);

  public String suspend(SchedulerCommand cmd) throws SchedulerException;

  public String resume(SchedulerCommand cmd) throws SchedulerException;

  public String shutdown();

  public String restart();

  public String sendConf(SchedulerCommand cmd) throws SchedulerException;

  public void startup(Integer schedulerid, boolean addAutostartedTasks);

  public void checkUnhandledUpdates();

  public void checkUnhandledUpdates(List<Integer> taskidList);

  public void setUnhandledUpdate(TaskData task);

  public void notifyExecutionEnd(Integer tefid, Properties props);

  /**
   * The same taskexecreqid key is used by getTaskStartTime, removeAbstractTask and
   * isTaskRunningOrScheduled, and the boolean result lets an implementation report that the task
   * was not added.
   */
  public boolean addAbstractTask(Integer taskexecreqid, AbstractTask ta, Date schedDate);

  public Date getTaskStartTime(Integer taskexecreqid);

  public void removeAbstractTask(Integer taskexecreqid);

  public boolean isTaskRunningOrScheduled(Integer taskexecreqid);

  /**
   * A java.util.Timer runs its tasks one after another on a single background thread, so a slow
   * task delays the tasks behind it.
   */
  public Timer getTimer();

  /**
   * putTask and removeTask take the whole TaskData, while getTaskFromTaskMap,
   * setEnabledTaskInTaskMap and modifyPropInTaskMap look the entry up by an Integer task id.
   */
  public void putTask(TaskData task);

  public void reloadTaskConf(SchedulerCommand cmd);

  public void removeTask(TaskData task);

  public TaskData getTaskFromTaskMap(Integer taskid);

  public void setEnabledTaskInTaskMap(Integer taskid, Integer enabled);

  public void modifyPropInTaskMap(Integer taskid, Properties props);

  public Set<Integer> getStoppedTask();

  public void putStoppedTask(Integer taskexecreqid);

  public SchedulerCommanderInterface getCommander();

  /**
   * getRunningTask returns a primitive count, while getRunningTasksList returns the ids as a Set,
   * so no id appears twice.
   */
  public int getRunningTask();

  public Set<Integer> getRunningTasksList();

  public void sendNotificationMail(String subject, String content, Map<String, String> filestoadd);

  public boolean isWSScheduler();

  public void putAfterTaskExecutionActions(Integer taskid, String property);

  public void removeKilledTask(Integer taskexecreqid);

  public String startService(SchedulerCommand cmd) throws SchedulerException;

  public String stopService(SchedulerCommand cmd) throws SchedulerException;

  public String killService(SchedulerCommand cmd) throws SchedulerException;

  public ServiceStatus getServiceStatus(Integer serviceid);

  /**
   * rows is a boxed Integer here, so it can be null, while getSchedulerLog takes a primitive int.
   */
  public Vector<String> getServiceLog(Integer serviceid, Integer rows, HashMap<String, String> params);

  public SchedulerLogMessage getSchedulerLog(int rows, boolean fileFromStart);

}
