/*
 * Process-wide switch for the error exit. killScheduler does nothing unless enableExit was called.
 * Once enabled, it prints the trace and message and ends the JVM with code 125.
 */
package com.lorvitec.scheduler.util;

public class SchedulerExit {
	public static final String KILLING_MESSAGE = "Killing scheduler due to unrecoverable error.";
	public static final int ERROR_EXIT_CODE = 125;
	private static boolean schedulerexitincaeoferror = false;
	
	public static void enableExit(){
		schedulerexitincaeoferror = true;
	}
	
	public static void disableExit(){
		schedulerexitincaeoferror = false;
	}
	
	public static void killScheduler(Throwable th){
		if (schedulerexitincaeoferror){
			System.gc();
			th.printStackTrace();
			System.err.println(KILLING_MESSAGE);
			System.exit(ERROR_EXIT_CODE);
		}
	}
	
}
