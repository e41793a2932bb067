package com.lorvitec.scheduler.data;

/**
 * Generic Shutdown hook. is represents a method to be used to perform hirle arbitrary operations just before the VM get shutdown. the method shutdown
 * implemented by hte classes should not be able to make the VM to remain alive until FULL data propagation 
 * 
 * 
 *
 */
public interface ShutdownHook {
	
	/**
	 * Performs shutdown of the utilities 
	 * 
	 * */
	public void shutdown();

}
