/*
 * Finds SchedulerCommander implementations registered through ServiceLoader and returns a new
 * commander from the first one whose type matches, ignoring case. The loader is created on the
 * first call and reused afterwards, and the method is synchronized so concurrent first calls share
 * one loader.
 */
package com.lorvitec.scheduler.commander;

import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.scheduler.SchedulerInterface;

import java.util.Iterator;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * Factory for SchedulerCommander
 *
 */
public class SchedulerCommanderFactory {
				
	public static ServiceLoader<SchedulerCommander> commanders = null;
	
	public static final String REMOTE_DATABASE_COMMANDER    = "remote";
	public static final String DATABASE_COMMANDER    = "database";
	public static final String WS_COMMANDER    = "ws";
	
	public static synchronized SchedulerCommanderInterface getInstance(String type, Properties props, SchedulerInterface scheduler, Logger logger) {
		
		if (commanders==null){
			commanders = ServiceLoader.load(SchedulerCommander.class);	
		}
		
		Iterator<SchedulerCommander> commanderIter = commanders.iterator();
		while (commanderIter.hasNext()) {
			SchedulerCommander commander = commanderIter.next();
			// The loaded provider is used only to match the type; the caller gets the commander
			// built by its newInstance. If no provider matches, null is returned.
			if (commander.getType().equalsIgnoreCase(type)) {
		    	return commander.newInstance(scheduler, props);
		    } 
		}
		return null;
	}

}
