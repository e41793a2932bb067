/*
 * Watches running tasks once a minute and raises a single alert for each task whose run exceeds
 * its warn timeout. The constructor starts a one-thread scheduled executor that runs the checker
 * after one second and then every minute, until shutdown stops it. Each pass walks the running
 * task ids and finds each definition in the task map, or else from the commander. It skips type
 * ids 10 and 300 and compares elapsed time with the task's warn timeout or the four-hour default.
 * An alert marks the task as alerted and sets the running instance's exit code to WARNING. It is
 * logged through that task's logger when one exists.
 */
package com.lorvitec.scheduler;

import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.scheduler.data.ShutdownHook;
import com.lorvitec.scheduler.data.TaskData;
import com.lorvitec.scheduler.task.AbstractTask;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SchedulerSelfCheck implements ShutdownHook{
	private Logger log;
	private ScheduledExecutorService _selfCheckExecutor;
	private static final long SELF_CHECK_PERIOD = 60 * 1000;	// 1 Minute
	private long defaultRunTimeTimeOut = 4 * 60 * 60;		// 4 hours in seconds
	
	public SchedulerSelfCheck(SchedulerInterface scheduler, Logger logger) throws Exception{
		_selfCheckExecutor = Executors.newScheduledThreadPool(1);
		log = logger;
		
		SchedulerCheckerThread sch= new SchedulerCheckerThread(scheduler, logger);
		// With scheduleAtFixedRate, an exception that escapes run cancels all later checks, so run
		// must not throw.
		_selfCheckExecutor.scheduleAtFixedRate(sch, 1000, SELF_CHECK_PERIOD, TimeUnit.MILLISECONDS);
	}
	
	public void shutdown(){
		try{
			// shutdownNow also interrupts a check that is in progress.
			if(_selfCheckExecutor != null) 
				_selfCheckExecutor.shutdownNow();
		}catch(Exception e){
			log.debug(e);
		}
	}
	
	private class SchedulerCheckerThread implements Runnable{
		private SchedulerInterface scheduler;
		private Logger logger;

		public SchedulerCheckerThread(SchedulerInterface sch, Logger log){
			this.scheduler = sch;
			this.logger = log;
		}
		
		public void run() {
			if(scheduler != null){
				// One timestamp is taken per pass, so every task is measured against the same
				// instant.
				long now = System.currentTimeMillis();
				Set<Integer> tlist = scheduler.getRunningTasksList();
				for(Integer tid : tlist){
					TaskData task = scheduler.getTaskFromTaskMap(tid);
					// A task started by a request is not in the task map: its definition comes from the commander.
					if(task == null){
						try{
							// A failed fetch is only logged at debug level, and the task is then
							// skipped for this pass.
							task = scheduler.getCommander().getTask(tid, true);
						}catch(Exception e){
							log.debug(e);
						}
						if(task == null)
							continue;
					}
					// Task types 10 and 300 are never checked for long execution.
					if(10 != task.getTaskTypeId().intValue() && 
							300 != task.getTaskTypeId().intValue()){
						checkExecutionTooLong(task, now);
					}
				}
			}
		}
		
		private void checkExecutionTooLong(TaskData task, Long nowInMillis){
			Integer taskid = task.getTaskid();
			
			// if an alarm was already sent for this task, don't do anything
			if (((Scheduler) scheduler).isAlreadyAlertedTooLongExec(taskid))
				return;
			
			Date starttime = scheduler.getTaskStartTime(taskid);
			Long warnto = ((Scheduler)scheduler).getTaskWarnTimeOut(taskid);	// returns seconds
			if(warnto != null) warnto *= 1000;	// we need in milliseconds
			else warnto = defaultRunTimeTimeOut * 1000;
			
			if(starttime != null){
				// With no task timeout, a task started five hours ago gives 18,000,000 ms elapsed,
				// which is above 14,400,000, so the alert fires.
				if(nowInMillis - starttime.getTime() > warnto){
					String type = "Task";
					ErrorCode err = ErrorCode.TASK_EXECUTION_TOO_LONG;
					ErrorCode.ErrCodeComps comp = ErrorCode.ErrCodeComps.SYSTEM_TASK;
					// Types 24 and 1 are reported as ETL, with their own error code and component.
					if(24 == task.getTaskTypeId().intValue() ||
							1 == task.getTaskTypeId().intValue()	){
						type = "ETL";
						err = ErrorCode.ETL_EXECUTION_TOO_LONG;
						comp = ErrorCode.ErrCodeComps.ETL;
					}
					
					// "task.warn.after" only shapes the message text, not the threshold: a unit
					// letter then a value, so "H4" reads "4 hours" and "m30" reads "30 mins". Any
					// other unit prints the threshold in minutes, e.g. 14,400,000 ms gives "240
					// mins". An empty value reads as "H4", as it does for the task's own timeout.
					String maxExec = task.getProperties().getProperty("task.warn.after", "H4");
					if(maxExec.isEmpty()) maxExec = "H4";
					String unit = maxExec.substring(0, 1);
					String value = maxExec.substring(1, maxExec.length());
					String timeout = "";
					if("m".equals(unit)){
						timeout = value + " mins";
					}else if("H".equals(unit)){
						timeout = value + " hours";
					}else if("D".equals(unit)){
						timeout = value + " days";
					}else{
						timeout = String.valueOf(warnto/1000/60) + " mins";
					}
					
				
					((Scheduler) scheduler).setAlreadyAlertedTooLongExec(taskid, true);
				
					// Falls back to the self-check logger when there is no running instance or the
					// instance has no logger.
					Logger innerLogger = logger;
					
					AbstractTask instanciatedtask = ((Scheduler) scheduler).getRunningTask(taskid);
					
					if(instanciatedtask != null){
						if(instanciatedtask.getLogger() != null){
							innerLogger = instanciatedtask.getLogger();
						}
						// The exit code changes even though the task keeps running.
						instanciatedtask.updateExitcode("WARNING");
					}
					
					instanciatedtask = null;
					
					String msg = type + " \"" + task.getName() + "\" [" + taskid + "] on scheduler [" +  scheduler.getSchedulerid() + "] is running since " + DateTools.toString(starttime, "yyyy-MM-dd HH:mm:ss") + ". The expected execution time is less then " + timeout + ".";

					// When the logger has no taskid, one is set just for this alert so it is tied
					// to the task. The finally block removes it even if the alert fails.
					if(innerLogger.getSubComponent("taskid") == null){
						Object taskname = null;
						try{
							innerLogger.setSubcomponent("taskid", taskid);
							taskname = innerLogger.getProperty("taskName");
							// taskName is held back during the alert and put back afterwards, in
							// both branches.
							innerLogger.removeProperty("taskName");
							innerLogger.alert(true, err , comp, msg);
						}finally{
							innerLogger.removeSubcomponent("taskid");
							if(taskname != null){
								innerLogger.putProperty("taskName", taskname);
							}
						}
					}else{
						// Here the logger already carries a task id, which is left as it is.
						Object taskname = innerLogger.getProperty("taskName");
						innerLogger.removeProperty("taskName");
						innerLogger.alert(true, err , comp, msg);
						if(taskname != null){
							innerLogger.putProperty("taskName", taskname);
						}
					}
					innerLogger = null;
				}
			}
		}
	}
}
