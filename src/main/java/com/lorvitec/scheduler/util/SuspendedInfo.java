/*
 * Per-key suspension state; SuspendManager guards its fields with its monitor.
 */
package com.lorvitec.scheduler.util;

class SuspendedInfo {

	Object key;
	boolean suspended;
	Thread thread;
	ResumerTask resumertask;
	long resumertimeout;

}
