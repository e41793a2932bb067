/*
 * Runs external processes through ProcessRunner by translating the action's configuration into one
 * flat property set. loadAction reads process.name.list, splits it on semicolons, and for each
 * name copies its command and optional timeout, renumbers its static parameters and appends values
 * looked up in the task properties, storing all of it in propsMap. executeAction hands propsMap to
 * a new ProcessRunner sharing the action's logger and timer, and doKill stops that runner once one
 * exists. loadAction must therefore run before executeAction.
 */
package com.lorvitec.scheduler.task.action;

import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.util.process.ProcessRunner;

import java.util.Properties;
import java.util.Timer;

public class ProcessExecutorAction extends Action {

	
	public static final String DOT = ".";
	public static final String PROPS_LIST = DOT+"props.list";
	public static final String PROPS_PARAM_LIST_NUM = DOT+"parameter.static.number";
	public static final String PROPS_PARAM_LIST = DOT+"parameter.static.";
	
	/**
	 * Created only in executeAction, so doKill before the first run does nothing.
	 */
	private ProcessRunner pr;
	private Properties propsMap;
	
	public ProcessExecutorAction(){
	}
	
	/**
	 * Loads task, configuring itself
	 */
	public void loadAction()throws Exception{
		
		logger.info("Loading process executor action...");
		// Replaced on every load, so values from an earlier configuration do not carry over; if no
		// process list is configured it stays empty and executeAction still passes it to the
		// runner.
		propsMap = new Properties(); 
		String processNameList = properties.getProperty("process.name.list");
		String processNames[] = null;
		if(processNameList!=null){
			logger.debug("Name list: "+processNameList);
			propsMap.put("process.name.list", processNameList);
			if(properties.containsKey("continueOnError"))
				propsMap.put("continueOnError", properties.getProperty("continueOnError"));
			processNames = processNameList.split(";");
			logger.debug("List lenght: "+processNames.length);
			for(int idx=0;idx<processNames.length;idx++){
				logger.debug("First param: "+processNames[idx]);
				if(properties.containsKey(processNames[idx]+"."+"timeout"))
					propsMap.put(processNames[idx]+"."+"timeout", properties.get(processNames[idx]+"."+"timeout"));
				
				logger.debug("Adding: "+processNames[idx]+"."+"command"+" - ("+processNames[idx]+"."+"command"+")"+properties.get(processNames[idx]+"."+"command"));
				propsMap.put(processNames[idx]+"."+"command", properties.get(processNames[idx]+"."+"command"));
				
				// One counter for static and task-derived parameters, so both land in a single
				// contiguous sequence name.parameter.0 to name.parameter.(n-1).
				int paramIndex = 0;
				if(properties.containsKey(processNames[idx]+PROPS_PARAM_LIST_NUM)){	
					// A non-numeric count throws NumberFormatException out of loadAction.
					Integer staticParamCount = new Integer(properties.getProperty(processNames[idx]+PROPS_PARAM_LIST_NUM));
					logger.debug("Adding "+staticParamCount+" static properties.");
					for(; paramIndex<staticParamCount;paramIndex++){
						logger.debug("Adding: "+processNames[idx]+"."+"parameter."+paramIndex+" -> "+properties.getProperty(processNames[idx]+PROPS_PARAM_LIST+paramIndex));
						// Static parameters are renamed from name.parameter.static.N to
						// name.parameter.N.
						propsMap.put(processNames[idx]+"."+"parameter."+paramIndex, properties.getProperty(processNames[idx]+PROPS_PARAM_LIST+paramIndex));
					}
				}
				
				String cmdProps = properties.getProperty(processNames[idx]+PROPS_LIST);
				if(cmdProps!=null){
					String[] cmdPropNames = cmdProps.split(";");
					for (int i = 0; i < cmdPropNames.length; i++) {
						
						// Names are resolved against the task properties, not the configuration;
						// missing or empty values are skipped without using up an index. With the
						// main example, static1 and static2 become parameter.0 and parameter.1,
						// and OneValue and TwoValue become parameter.2 and parameter.3.
						if (cmdPropNames[i] != null && taskProperties.containsKey(cmdPropNames[i])
								&& !"".equals(taskProperties.get(cmdPropNames[i]))) {
							// command props
							propsMap.put(processNames[idx] + "." +"parameter."+paramIndex, taskProperties.get(cmdPropNames[i]));
							paramIndex++;
						}					
					}
				}
				
				// Records the total count, 4 in that example.
				propsMap.put(processNames[idx] + "." +"parameter.number", paramIndex+"");
			}
			logger.debug("Added following properties: "+propsMap);
		}else{
			logger.error("No process list defined. No action will be taken.");
		}
	}

	/**
	 * Executes task
	 */
	public void executeAction() throws Exception {
		pr = new ProcessRunner();
		pr.setLogger(logger);
		pr.setTimer(timer);
		
		logger.debug("Executing action with properties: "+propsMap);
		int exitValue = pr.run(propsMap);
		// A non-zero exit code is only logged; no exception reaches the caller.
		if(exitValue!=0){
			logger.error("Process completed with errors... exit code: "+exitValue);
		}else{
			logger.info("Process executed.");
		}
	}

	public static void main(String[] args)throws Exception{
		
		Properties props = new Properties();
		Properties taskprops = new Properties();
		
		props.put("process.name.list", "name1");
		props.put("name1.timeout", "6");
		props.put("name1.command", "C:/addroute/hstartroute.bat");
		props.put("name1.props.list", "one;two");
		props.put("name1.parameter.static.number", "2");
		props.put("name1.parameter.static.0", "static1");
		props.put("name1.parameter.static.1", "static2");
		
		taskprops.put("one", "OneValue");
		taskprops.put("two", "TwoValue");
		
		Timer timer = new Timer();
		
		ProcessExecutorAction action = new ProcessExecutorAction();
		action.setTaskProperties(taskprops);
		action.setConfiguration(props);
		action.setLogger(Logger.getLogger());
		action.setTimer(timer);
		
		action.loadAction();
		action.executeAction();
		
		System.out.println("Finished!");
	}
	
	public void doKill() {
		logger.info("Killing action");
		if(pr!=null)pr.kill();
	}
}
