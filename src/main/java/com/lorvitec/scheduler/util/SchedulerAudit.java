/*
 * Holds fixed audit constants: five event ids, three standard messages, a state label and two
 * identifier prefixes, all static final.
 */
package com.lorvitec.scheduler.util;

/**
 * Audit event ids 400 to 404 and their standard messages.
 */
public final class SchedulerAudit {

	/**
	 * These ids are boxed Integers above the small-value cache, so compare them with equals, not
	 * ==.
	 */
	public static final Integer SCHEDULER_STOPPED_ID = 403;
	public static final Integer SCHEDULER_KILLED_DUE_TO_ERRORS_ID = 401;
	public static final Integer SCHEDULER_STARTED_ID = 402;
	public static final Integer SCHEDULER_RESTART_ID = 400;
	public static final Integer SCHEDULER_TASK_ERROR = 404;

	public static final String SCHEDULER_RESTART_MESSAGE = "Scheduler has been restarted by external watchdog";
	public static final String SCHEDULER_START_MESSAGE = "Scheduler has been started";
	public static final String SCHEDULER_STOP_MESSAGE = "Scheduler has been stopped";
	
	public static final String RESTARTED_STATE = "restarted";

	/**
	 * Prefixes used to tag identifiers in audit text.
	 */
	public static final String SCHEDULERID_IDSTR = "schedulerid:";
	public static final String TASKID_IDSTR = "taskid:";

}
