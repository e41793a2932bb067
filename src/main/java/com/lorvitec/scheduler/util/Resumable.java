package com.lorvitec.scheduler.util;

/**
 * This interface must be implemented by all classes that 
 * want use the features offered by the {@link SuspendManager}
 */
public interface Resumable {

	/**
	 * Returns whether a suspended entry for the key was found and released.
	 */
	public boolean resume(Object key);
}
