package com.lorvitec.scheduler.commander;

import com.lorvitec.cpit.HostDetails;
import com.lorvitec.cpit.Settings;
import com.lorvitec.cpit.entity.base.ComponentType;
import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.scheduler.SchedulerException;
import com.lorvitec.scheduler.SchedulerInterface;
import com.lorvitec.scheduler.data.ServiceStatus;
import com.lorvitec.scheduler.data.TaskExecReq;
import com.lorvitec.scheduler.message.SchedulerCommand;
import com.lorvitec.scheduler.message.SchedulerLogMessage;
import com.lorvitec.scheduler.message.ServiceLogMessage;
import com.lorvitec.scheduler.message.ServiceStatusMessage;
import com.lorvitec.util.CachesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Responsible for retrieving and communicating with the server on a given repository. A repository
 * can be a table, a queue, a mount point, or anything servers can access. 
 *
 */
public abstract class SchedulerCommander implements  SchedulerCommanderInterface{
	protected static final long RECONNECTION_TO 			= 30000;//30 seconds
	
	/**
	 * Property to set component id.
	 */
	protected static final String COMPONENT_ID_PROP			= "component.id";
	
	protected Logger logger = Logger.getLogger(SchedulerCommander.class);
	protected SchedulerInterface scheduler;
	protected boolean notification;
	
	protected SchedulerCommander() {
		
	}
	
	/**
	 * Must run before executeRequest, which reads the retry map created here. Calling it again
	 * resets all retry counts and switches notification back on.
	 */
	@Override
	public void init(SchedulerInterface scheduler){
		
		this.scheduler = scheduler;
		this.commandRetries = new HashMap<>();
		this.notification = true;
				
	}
	
	// Executes a request, setting its status and exects fields, then stores the result.
	protected final synchronized void executeRequest(SchedulerCommand cmd) throws SchedulerException {

		// synchronized because the retry counts live in a plain HashMap shared by every call on
		// this commander.
		TaskExecReq req = cmd.getTaskExecReq();
		
		// Clear the previous status before handling the request
		req.setStatus(null);
		
		Integer taskexecreqid = req.getTaskexecreqid();
		String reqtype = req.getReqtype();
		Integer taskid = req.getTaskid();
		// Kept as the stored status when the request type matches none of the branches below.
		String status = "Unknown request type: ";
		try {
			logger.info("%s - taskid=%s - taskexecreqid=%s", reqtype, taskid, taskexecreqid);
			

			if ("KILL".equals(reqtype)) {
				status = scheduler.kill(cmd);
				
			} else if ("SCHEDULE".equals(reqtype)) {
				status = scheduler.schedule(cmd, false);
				
			} else if ("RUN".equals(reqtype)) {
				status = scheduler.schedule(cmd, true);
				
			} else if ("STOP".equals(reqtype)) {
				status = scheduler.stop(cmd);
				
			} else if ("SUSPEND".equals(reqtype)) {
				status = scheduler.suspend(cmd);
				
			} else if ("RESUME".equals(reqtype)) {
				status = scheduler.resume(cmd);
				
			} else if ("SHUTDOWN".equals(reqtype)) {
				logger.info("SHUTDOWN");
				status = scheduler.shutdown();
				
			} else if ("RESTART".equals(reqtype)) {
				logger.info("RESTART");
				status = scheduler.restart();

            } else if ("SENDCONF".equals(reqtype)) {
                status = scheduler.sendConf(cmd);

            } else if ("RELOAD".equals(reqtype)) {
            	status = reloadOperations(cmd);
            	
            } else if ("STARTSVC".equals(reqtype)) {
            	status = scheduler.startService(cmd);
            	
            } else if ("STOPSVC".equals(reqtype)) {
            	status = scheduler.stopService(cmd);
            	
			} else {
				logger.warn("Unknown request type: " + req);
			}

			// Only reached when the scheduler call returned normally.
			req.setStatus(status);
			
		} catch (Exception ex) {
			logger.error(ex, "Raised exception executing request: " + reqtype + " for task: " + taskid);
			String msg = ex.getLocalizedMessage();
			// The stored text is cut to 200 characters. A null message yields "Exception raised:
			// null". The local status keeps its initial text, so the retry branch below is skipped
			// and exects is stamped.
			int LENGTH_LIMIT = 200;
			if (msg != null && msg.length() > LENGTH_LIMIT) {
				msg = msg.substring(0, LENGTH_LIMIT);
			}
			req.setStatus("Exception raised: " + msg);
		}

		// Check for RETRY status (may have retried too many times so we need to evaluate to a different status) and if not
		// retry then update the exects field
		if ("RETRY".equals(status)) {
			// Counting per taskexecreqid: the first RETRY finds no entry and stores 2, then 3, 4
			// and 5. The fifth consecutive RETRY finds 5, turns into TOO_MANY_RETRIES and drops
			// the entry.
			Integer retries = this.commandRetries.get(taskexecreqid);
			int i = (retries == null ? 1 : retries);
			if (i >= MAX_RETRIES) {
				status = "TOO_MANY_RETRIES";
				req.setStatus(status);
				this.commandRetries.remove(taskexecreqid);
			} else {
				commandRetries.put(taskexecreqid, ++i);
			}
		}
		
		// exects stays unset while the request waits for another attempt. Any other status,
		// including TOO_MANY_RETRIES, stamps it.
		if (!"RETRY".equals(status)) {
			req.setExects(new Date());
		}

		// Always called, also after an exception, so the stored request carries the outcome.
		updateExecReqStatus(req);
	}

	// Reload cache in one or more PARs inside a service container.
	private String reloadOperations(SchedulerCommand cmd) {
		// Always answers DONE. A failure to clear the cache is only logged.
		try {
			logger.info("[RELOAD] Calling clear cache...");
			CachesManager.clearCache(cmd.getTaskExecReq().getProperty("scheduler.command.reload.par"));
		} catch (Exception e) {
			logger.error(e, "Error reloading cache");
		}
		return "DONE";
	}
	
	@Override
	public boolean isNotification() {
		return notification;
	}

	@Override
	public void setNotification(boolean notification) {
		this.notification = notification;
	}
	
	protected ServiceStatusMessage handleServiceRequest(SchedulerCommand command){		
		
		ServiceStatusMessage sm = new ServiceStatusMessage();
		sm.setServiceId(command.getTaskid());
		sm.setSchedulerId(scheduler.getSchedulerid());
		sm.setCommandId(command.getCommandId());
		
		if ("serviceSchedule".equals(command.getCommand())){
			logger.info("Scheduling service #" + command.getTaskid());
			try {
				scheduler.startService(command);
			} catch (SchedulerException e) {
				logger.error(e, "Error starting service " + command.getTaskid());
			}
		} else if ("serviceStop".equals(command.getCommand())){
			logger.info("Stopping service #" + command.getTaskid());
			try {
				scheduler.stopService(command);
			} catch (SchedulerException e) {
				logger.error(e, "Error stopping service " + command.getTaskid());
			}
		} else if ("serviceKill".equals(command.getCommand())){
			logger.info("Killing service #" + command.getTaskid());
			try {
				scheduler.killService(command);
			} catch (SchedulerException e) {
				logger.error(e, "Error killing service " + command.getTaskid());
			}
		} else if ("serviceStatus".equals(command.getCommand())){
			// serviceStatus, like any unrecognised command, changes nothing and only reports.
			logger.info("Sending service report to Central Scheduler for service:" + command.getTaskid());
		}
		
		// Start, stop and kill failures were only logged. The reply is still built from the status
		// read here, after the command ran.
		ServiceStatus serviceStatus = scheduler.getServiceStatus(command.getTaskid());
		// A service the scheduler does not know is reported as ERROR.
		if (serviceStatus == null){
			sm.setMessage("Not running/instantiated service.");
			sm.setStatus("ERROR");
		} else {
			//Here we report at least if the service is running or not, and the status
			sm.fillFromServiceStatus(serviceStatus);
			sm.setStatus(serviceStatus.getStatus());
			sm.setMessage("Service is in " + serviceStatus.getStatus() + " status");
		}
		
		return sm;
	}
	
	/**
	 * Getting a service log from an internal java collection
	 */
	protected ServiceLogMessage handleServiceLog(SchedulerCommand command){
		logger.debug("[SERVICE LOG] Getting service log for: " + command.getTaskid() + ", command: " + 
			command.getCommandId());
		
		Vector<String> l = scheduler.getServiceLog(command.getTaskid(), command.getLogLines(), 
				command.getAdditionalCommandProperties());
		
		ServiceLogMessage lm = new ServiceLogMessage();
		lm.setServiceId(command.getTaskid());
		lm.setSchedulerId(scheduler.getSchedulerid());
		lm.setCommandId(command.getCommandId());
		lm.setLog(l);
		
		return lm;
	}

	/**
	 * Build a message that contains scheduler log 
	 */
	protected SchedulerLogMessage handleSchedulerLog(SchedulerCommand command) {
		
		logger.debug("[SCHEDULER LOG] Getting scheduler log...");
		
		// Used when no properties are sent or the value cannot be parsed.
		int logLines = 50;
		boolean addRestartLogs = false;
		if (null != command.getAdditionalCommandProperties()) {
			String lines = command.getAdditionalCommandProperties().get("logLines");
			try {
				// A missing value reaches parseInt as null and throws, which falls back to 50 as
				// well.
				logLines = Integer.parseInt(lines);
			} catch (Exception e) {
				logLines = 50; // reset to default value in case of exception during parsing/conversion
			}
			String restartlog = command.getAdditionalCommandProperties().get(SchedulerCommand.ADDPROP_ADD_RESTART_LOGS);
			if ( (StringTools.notEmpty(restartlog)) && ( Boolean.TRUE.toString().equalsIgnoreCase(restartlog) ) ) {
				addRestartLogs = true;
			}
		}
		
		SchedulerLogMessage msg = scheduler.getSchedulerLog(logLines, addRestartLogs);
		
		msg.setCommandId(command.getCommandId());
		
		return msg;
	}
		
	/**
	 * Whether the current repository (folder for file, table for database, queue for broker) is shared 
	 * (with the client that creates a request)
	 */
	public boolean isRepositoryShared(){
		/*
		 * True when web, datahub or service container is onboarded on this host,
		 * or when this component is the primary scheduler.
		 */
		
		return HostDetails.getInstance().testIfComponentIsOnboarded("web") || 
					HostDetails.getInstance().testIfComponentIsOnboarded("datahub") ||
						HostDetails.getInstance().testIfComponentIsOnboarded("servicecontainer") ||					
						(
							null 	!=	HostDetails.getInstance().getCurrentComponent().getComptypeid() && 
								HostDetails.getInstance().getCurrentComponent().getComptypeid().equals(ComponentType.COMPTYPEID_PRIMARY_SCHEDULER)
						);				
	}

	/**
	 * @return List of Service Container REST service controller
	 */
	public List<String> getContainerControllerUrl() {
		// Remote hosts read the ext list, others the int list, e.g.
		// "datahub.rest.service.urls.int.controller".
		String propName = HostDetails.getInstance().isRemoteHost() ? CONFPROP_EXT_URLS_PREFIX + CONTAINERSERVICE_BASEURL :
			CONFPROP_URLS_PREFIX + CONTAINERSERVICE_BASEURL;

		String composedUrlList = Settings.getInstance().getProperty(propName);
		
		if (null != composedUrlList) {
			
			List<String> urlTokens = StringTools.safeSplit(composedUrlList, StringTools.SplitPattern.SEMICOLON);
			ArrayList<String> ret = new ArrayList<String>(urlTokens.size());
			for (String urlToken : urlTokens) {
				Matcher m = REST_URL_PATTERN.matcher(urlToken);
				if (m.matches()) {
					ret.add(m.group(2));
				} else {
					logger.error("Invalid value inside '%s' configuration property. " + 
								 "Expected: '[componentid]http://datahuburl/serviceurl', found: '%s'", CONFPROP_URLS_PREFIX +  CONTAINERSERVICE_BASEURL, urlToken);
				}
			}
			
			// The order can differ between calls, so callers should not expect a fixed first
			// entry.
			if (ret.size() > 1) {
				Collections.shuffle(ret); // randomize
			}
			
			// Can be empty when no entry matched the pattern.
			return ret;
		} else {
			// A missing property is an error, unlike a property whose entries are all invalid.
			throw new IllegalStateException("Could not find mandatory conf_props entry for REST service URL: '" + propName + "'. Please check database connection.");
		}
	}	
	
	/**
	 * Keyed by taskexecreqid and touched only inside executeRequest's lock. An entry is removed
	 * only when the limit is reached.
	 */
	private Map<Integer, Integer> commandRetries;
	/**
	 * With 5, a request may answer RETRY four times. The fifth consecutive RETRY is turned into
	 * TOO_MANY_RETRIES.
	 */
	private static final int MAX_RETRIES 	= 5;
	
	public static final String SCHEDULER_COMPONENT 				= "SCHEDULER";
	/**
	 * Servlet path used to download the broadcast action list.
	 */
	public static final String DOWNLOAD_SERVLET_PATH			= "/listbroadcastact/";
	/**
	 * Base property prefix to create directory to publish the action list to be printed and signed.
	 */
	public static final String BASE_PROP_PREFIX					= "system.repository.base.";
	
	/**
	 * Base directory name do download signatures.
	 */
	public static final String BASENAME	= 	"deployment";
	
	/**
	 * Directory to download signatures.
	 */ 
	public static final String BROADCASTDIR 					= "broadcast/";

	private static final String CONTAINERSERVICE_BASEURL	= "controller"; 
	private static final String CONFPROP_URLS_PREFIX		= "datahub.rest.service.urls.int.";
	private static final String CONFPROP_EXT_URLS_PREFIX	= "datahub.rest.service.urls.ext.";
	
	/**
	 * Group 1 is a bracketed, optionally negative integer, and group 2 is everything after it.
	 * "[12]" alone matches with an empty URL.
	 */
	private static final Pattern REST_URL_PATTERN = Pattern.compile("^\\[(-?\\d+)\\](.*)$");
	
	/**
	 * Property containing this scheduler id.
	 */
	protected static final String SCHEDULERID_IDSTR = "schedulerid:";									
}
