package com.lorvitec.scheduler;

import com.lorvitec.cpit.HostDetails;
import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.scheduler.commander.SchedulerCommanderInterface;
import com.lorvitec.scheduler.data.ServiceStatus;
import com.lorvitec.scheduler.data.TaskStatus;
import com.lorvitec.scheduler.message.TaskRunMessage;
import com.lorvitec.scheduler.task.AbstractService;
import com.lorvitec.scheduler.task.service.saver.ServiceLocalDbRefreshCache;
import com.lorvitec.scheduler.util.SchedulerUtils;
import com.lorvitec.scheduler.util.XMLStoreUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ServiceExecutor implements ServiceExecutorInterface {

	private static final Object SYNC = new Object();
	private static final String SERVICESTATUS_LOCAL_DIR="../task/serviceStatus/";
	private static final int DEFAULT_POOL_SIZE = 2; // number of threads of each service executor
	private int poolSize = DEFAULT_POOL_SIZE;

	// special commander to register to
	private SchedulerCommanderInterface commander;
	private Integer schedulerId;


	// map between service ids and related executor
	private HashMap<Integer, ScheduledExecutorService> _serviceExecutorMap;

	// map between service id and service thread instance
	private Map<Integer,AbstractService> _serviceMap;


	// map between service ids and ServiceStatus to retrieve quick info
	private Map<Integer,ServiceStatus> _serviceStatusMap;

	// map between service ids and taskstatus to handle interaction with master node
	private Map<Integer, TaskStatus> _serviceTaskStatus;

	private ServiceChecker internalChecker;

	private Logger logger = Logger.getLogger(ServiceExecutor.class);

	private static ServiceExecutor instance;

	public static synchronized ServiceExecutor getInstance(SchedulerCommanderInterface commander,
			Integer schedulerid){
		// The arguments matter only on the first call; later calls return the existing instance
		// and ignore them.
		if (instance==null){
			synchronized (SYNC) {
				if (instance==null)
					instance = new ServiceExecutor(commander, schedulerid);
			}
		}
		return instance;

	}


	private ServiceExecutor(SchedulerCommanderInterface commander, Integer schedulerid) {
		this.commander = commander;
		this.schedulerId = schedulerid;
		init(poolSize);
	}

	private void init(int poolSize){
		// init thread map
		this._serviceExecutorMap = new HashMap<>();
		// init service thread instance map
		this._serviceMap = Collections.synchronizedMap(new HashMap<Integer,AbstractService>());
		// init service service status
		this._serviceStatusMap = new HashMap<>();
		// init service task status
		this._serviceTaskStatus = new HashMap<>();


		// A restart keeps the running checker, which reads the current maps.
		if (internalChecker != null) return;
		// If the checker fails to start, the executor still works, just without poll checks.
		try {
			internalChecker = new ServiceChecker(logger);
			internalChecker.start();
		} catch (Exception e) {
			this.logError(e, "Error init service");

		}
	}



	/**
	 * Schedule a service through a thread. The service is scheduled
	 * at the next multiple of its period (at least one second from now).
	 * The saver is scheduled from the start of the next hour.
	 */
	public synchronized void schedule(AbstractService abs){

		// how to schedule :
		// System time in ms is now
		long now = System.currentTimeMillis();
		// delay until the next multiple of the service period
		long delay = ((now/abs.getServiceperiod())*abs.getServiceperiod())+abs.getServiceperiod()-now;

		// Example: now=125000 and period=60000 give 120000+60000-125000=55000 ms, so the first run
		// lands on the next whole period. The floor of 1000 ms applies only when now is within a
		// second of a period boundary.
		if (delay < 1000) delay = 1000;
		// move one hour ahead and truncate to get the start of the next hour

		Date nowobj = new Date();
		nowobj.setTime(now+3600000);
		Date nss = DateTools.truncAt(nowobj, Calendar.HOUR_OF_DAY);

		long delaySaver = nss.getTime()-now;
		if (delaySaver < 1000) delaySaver = 1000;

		logger.info("Starting service [now is: "+now+"] "+abs.getServiceid() +" | period "+abs.getServiceperiod()
			+"[ms] (saver: "+abs.getSaverperiod()+"[ms]) - delay: "+ delay +" delaySaver: "
				+ delaySaver+ " -- base saver time: "+nss);
		schedule(abs,delay, delaySaver);
	}

	/**
	 * Invoke scheduling of a service task
	 * @param abs
	 * @param delay
	 * @param delaySaver
	 */
	@Override
	public synchronized void schedule(AbstractService abs, long delay, long delaySaver){
		ScheduledFuture<?> st = schedule(abs.getServiceid(), abs.getNewServiceThreadInstance(),
				delay, abs.getServiceperiod(), "service");
		abs.setServiceThread(st);
		ScheduledFuture<?> sat = null;
		if (abs.getSaverperiod() != null && abs.getSaverperiod() > 0){
					// The saver's first run is pushed past the hour boundary by the saver delay
					// plus one service period. Example: delaySaver=1200000, saverdelay=0 and
					// period=60000 give 1260000 ms.
					sat = schedule(abs.getServiceid(), abs.getNewSaverThreadInstance(),
						delaySaver + abs.getSaverdelay() + abs.getServiceperiod(),
						abs.getSaverperiod(), "service-saver");
					abs.setSaverThread(sat);
		}

		// The initialization task is submitted with no delay, so it usually runs before the first
		// periodic run, which waits at least 1000 ms.
		submitExecution(abs.getServiceid(), abs.getNewInitializationThreadInstance(), "service");



		abs.resetInnerState();
		_serviceMap.put(abs.getServiceid(), abs);
		// This creates the status entry that resetCounters and the increase*Counters methods rely
		// on. Those methods throw NullPointerException for an id with no entry.
		setServiceStatus(abs.getServiceid(), "RUNNING");
		try {
			addTaskRunInfo(abs.getServiceid(), "RUNNING");
		} catch (Exception e) {
			this.logError(e, "Impossible to insert new taskrun during schedule (serviceid:%s)",
					abs.getServiceid());
		}
		com.lorvitec.cpit.logger.Logger abslogger = abs.getServiceLogger();
		if (abslogger != null){
			// get current time
			long now = System.currentTimeMillis();
			// print ABS period
			double nextpoll = st.getDelay(TimeUnit.MILLISECONDS) + now;
			// This rounds up to a whole second. Example: a next poll at 1000.4 s is reported as
			// 1001 s.
			nextpoll/=1000;
			nextpoll=Math.ceil(nextpoll);
			Date nextPollDate = new Date((long)(nextpoll*1000));
			abslogger.info("Next poll will be done at "+DateTools.toString(nextPollDate, "HH:mm")+
				". Poll will be performed every "+(abs.getServiceperiod()/60000)+" minutes.");

			if (sat != null){
				nextpoll = sat.getDelay(TimeUnit.MILLISECONDS) + now;
				nextpoll/=1000;
				nextpoll=Math.ceil(nextpoll);
				nextPollDate = new Date((long)(nextpoll*1000));
				abslogger.info("Next saver run will be performed at "+DateTools.toString(nextPollDate, "HH:mm")+
						". Saver will be executed every "+(abs.getSaverperiod()/60000)+" minutes.");
			}

		}

	}


	private ScheduledFuture<?> schedule(Integer serviceId, Runnable serviceTask, long delay,
			long period, String threadLabel){
		ScheduledExecutorService _serviceExecutor = null;
		synchronized (_serviceExecutorMap) {
			// The service task, the saver task and the initialization task all share one executor
			// per service id. Its thread name takes the label of whichever call creates it first,
			// normally "service-<id>".
			_serviceExecutor = _serviceExecutorMap.get(serviceId);
			if (_serviceExecutor == null){
				// build one
				_serviceExecutor = initExecutor(threadLabel+"-"+serviceId);
				_serviceExecutorMap.put(serviceId, _serviceExecutor);
			}
		}
		return _serviceExecutor.scheduleAtFixedRate(serviceTask, delay,
				period, TimeUnit.MILLISECONDS);
	}

	private Future<?> submitExecution(Integer serviceId, Runnable task, String threadLabel){
		ScheduledExecutorService _serviceExecutor = null;
		synchronized (_serviceExecutorMap) {
			_serviceExecutor = _serviceExecutorMap.get(serviceId);
			if (_serviceExecutor == null){
				// build one
				_serviceExecutor = initExecutor(threadLabel+"-"+serviceId);
				_serviceExecutorMap.put(serviceId, _serviceExecutor);
			}
		}
		return _serviceExecutor.submit(task);
	}

	private ScheduledExecutorService initExecutor(String treadsBaseName){
		// This always uses DEFAULT_POOL_SIZE, so each service gets two threads and its service and
		// saver runs can overlap.
		return Executors.newScheduledThreadPool(DEFAULT_POOL_SIZE, new NamedThreadFactory(treadsBaseName));
	}

	/**
	 * Unschedule a running service
	 */
	@Override
	public boolean unschedule(Integer svcid) {
		if (_serviceMap != null && svcid != null){
			AbstractService th = null;
			// The lock order is _serviceMap, then _serviceStatusMap (inside setServiceStatus),
			// then _serviceExecutorMap. kill uses the same order.
			synchronized (_serviceMap) {
				th = _serviceMap.get(svcid);
				try {
					// A stopped service stays in the map (its log stays readable), so a second
					// stop finds it stopped and answers like an unknown id.
					if (th!=null && !th.isStopped()){
						// The status string is stored exactly as written. isServiceInStatus
						// matches it only ignoring case.
						setServiceStatus(svcid, "STOPPPED");
						th.stop();
						resetCounters(svcid);

						synchronized (_serviceExecutorMap) {
							ScheduledExecutorService sc = _serviceExecutorMap.get(svcid);
							if (sc != null){
								try {
									// shutdownNow interrupts running tasks. The executor is
									// removed so that a later schedule of the same id builds a new
									// one.
									sc.shutdownNow();
								} catch (Exception e) {this.logError(e, "Error unscheduling (serviceid:%s)", svcid);}

								_serviceExecutorMap.remove(svcid);
							}
						}
						try {
							addTaskRunInfo(svcid, "ENDED");
							return true;
						} catch (Exception e) {
							this.logError(e, "Impossible to insert new taskrun during unschedule (serviceid:%s)",
									svcid);
							// The service has already been stopped at this point, so a failed
							// task-run insert still reports success.
							return true;
						}
					}
					else{
						// An unknown or stopped id still gets a status entry and status file, but
						// the call returns false.
						setServiceStatus(svcid, "STOPPPED");
						return false;
					}
				}finally{
					// This runs on every path, including the false returns.
					ServiceLocalDbRefreshCache.removeEntry(svcid);
				}

			}
		}
		else return false;
	}


	/**
	 * Kill a running service
	 */
	@Override
	public boolean kill(Integer svcid) {
		if (_serviceMap != null && svcid != null){
			AbstractService th = null;
			synchronized (_serviceMap) {
				th = _serviceMap.get(svcid);
				try {
					if (th!=null){
						try {
							setServiceStatus(svcid, "KILLED");
							th.kill();
							resetCounters(svcid);
						} catch (Exception e) {
							// If th.kill() throws, the executor below is still shut down.
							this.logError(e, "Error killing (serviceid:%s)", svcid);
						}

						synchronized (_serviceExecutorMap) {
							ScheduledExecutorService sc = _serviceExecutorMap.get(svcid);
							if (sc != null){
								try {
									sc.shutdownNow();
								} catch (Exception e) {this.logError(e, "Error killing (serviceid:%s)", svcid);}
								_serviceExecutorMap.remove(svcid);
							}
						}
						try {
							addTaskRunInfo(svcid, "KILLED");
							return true;
						} catch (Exception e) {
							this.logError(e, "Impossible to insert new task run during kill (serviceid:%s)",
									svcid);
							return true;
						}

					}
					else{
						setServiceStatus(svcid, "KILLED");
						return false;
					}
				}finally{
					ServiceLocalDbRefreshCache.removeEntry(svcid);
				}

			}
		}
		else return false;
	}



	/**
	 * Retrieve the status of a running service
	 * @param svcid
	 * @return
	 */
	@Override
	public ServiceStatus getServiceStatusObject(Integer svcid) {
		if (svcid == null) return null;

		synchronized (_serviceStatusMap) {
			ServiceStatus sstat = _serviceStatusMap.get(svcid);
			// The caller gets a clone. For an unknown id it gets a fresh object that is not stored
			// in the map.
			if (sstat != null)
				return sstat.clone();
			else{
				sstat = new ServiceStatus();
				sstat.setServiceid(svcid);
				return sstat;
			}
		}
	}

	public String getServiceStatus(Integer svcid) {
		if (svcid == null) return null;

		String status;
		synchronized (_serviceStatusMap) {
			// null when no status entry exists for svcid.
			ServiceStatus sstat = _serviceStatusMap.get(svcid);
			status = sstat != null ? sstat.getStatus() : null;
		}

		return status;
	}



	/**
	 * Check if a service is in a determined status
	 * @param svcid
	 * @param statusToCheck
	 * @return
	 */
	@Override
	public boolean isServiceInStatus(Integer svcid, String statusToCheck){
		synchronized (_serviceStatusMap) {
			ServiceStatus svcst = _serviceStatusMap.get(svcid);
			boolean ret = false;
			if (svcst != null && statusToCheck.equalsIgnoreCase(svcst.getStatus()))
				ret = true;
			return ret;
		}
	}

	/**
	 * Set the status of the service
	 * @param svcid
	 * @param status
	 */
	@Override
	public void setServiceStatus(Integer svcid, String status) {
		synchronized (_serviceStatusMap) {
			ServiceStatus svcst = _serviceStatusMap.get(svcid);
			if (svcst == null){
				// try to retrieve from local storage
				svcst = loadServiceStatus(svcid);
				if (svcst == null){
					// create new object
					svcst = new ServiceStatus();
					svcst.setServiceid(svcid);
				}
				else{
					svcst.resetCounters();
				}
				_serviceStatusMap.put(svcid, svcst);
			}
			svcst.setTs(new Date());
			svcst.setStatus(status);
			// The status file is rewritten on every status change, as <svcid>.xml under a
			// directory relative to the working directory.
			XMLStoreUtils.storeToFile(SERVICESTATUS_LOCAL_DIR, getStatusFileName(svcid), svcst);

			// manage also local taskstatus
			TaskStatus ts = _serviceTaskStatus.get(svcid);
			Date now = new Date();
			if (ts == null){
				ts = new TaskStatus();
				ts.setTaskid(svcid);
				_serviceTaskStatus.put(svcid, ts);
			}
			ts.setTs(now);
			ts.setStatus(status);
			// Only RUNNING sets the next execution to now; every other status clears it.
			if ("RUNNING".equalsIgnoreCase(status))
				ts.setNextexects(now);
			else
				ts.setNextexects((Date)null);

			// store taskstatus
			try {
				if (commander != null)
					commander.updateTaskStatusNextexec(ts, Boolean.FALSE);
				else
					logger.debug("[ServiceExecutor] Commander is null...");
			} catch (SchedulerException e) {
				this.logError(e, "Error setting service status (serviceid:%s)",
						svcid);
			}
		}
	}



	/**
	 * Retrieve service log for realtime inspect features
	 * @param serviceid - the service id
	 * @param logLines - number of lines
	 * @return
	 */
	@Override
	public Vector<String> getServiceLog(Integer serviceid, Integer logLines, HashMap<String, String>
	additionalProperties){
		synchronized (_serviceMap) {
			AbstractService as = _serviceMap.get(serviceid);
			logger.info("[SERVICE LOG] Getting service instance... (serviceid:"+serviceid+")");
			if (as != null){
				try {
					 // When logLines is null, it defaults to 50 lines.
					 if (logLines == null) logLines = 50;
					 return as.getLog(logLines, additionalProperties);

				} catch (Exception e) {
					this.logError(e, "Impossible to load service log (serviceid:%s)", serviceid);
					return null;
				}
			}
			else return null;
		}
	}

	private ServiceStatus loadServiceStatus(Integer svcid){
		try{
			return (ServiceStatus)XMLStoreUtils.loadFromFile(SERVICESTATUS_LOCAL_DIR,getStatusFileName(svcid));
		} catch (SchedulerException e) {
			this.logError(e, "Impossible to load service status from XML");
		}
		return null;
	}

	private void logError(Exception e, String message, Object... pars){
		logger.error(String.format("[ServiceExecutor] "+message, pars) +" \n"+
				"Stacktrace:"+StringTools.getStacktrace(e));
	}

	private static String getStatusFileName(Integer svcid){
		return svcid + ".xml";
	}

	/**
	 * Shut down all service executors that are still running
	 */
	public synchronized void shutdownPool(){
		synchronized (_serviceExecutorMap) {
			for (ScheduledExecutorService _serviceExecutor : _serviceExecutorMap.values()){
				if (!_serviceExecutor.isShutdown())
					_serviceExecutor.shutdownNow();
			}
		}
	}

	/**
	 * Shut down all existing executors and rebuild the internal state
	 */
	public synchronized void restartPool(){
		shutdownPool();
		// init then replaces all four maps and keeps the running ServiceChecker, so earlier status
		// and service entries are discarded.
		_serviceExecutorMap.clear();
		init(poolSize);
	}

	public void increaseServiceCounters(Integer svcid){
		synchronized (_serviceStatusMap) {
			_serviceStatusMap.get(svcid).increaseServiceCounter();
		}
	}

	public void increaseSaverCounters(Integer svcid){
		synchronized (_serviceStatusMap) {
			_serviceStatusMap.get(svcid).increaseSaverCounter();
		}
	}

	public void resetCounters(Integer svcid){
		synchronized (_serviceStatusMap) {
			_serviceStatusMap.get(svcid).resetCounters();
		}
	}

	private void addTaskRunInfo(Integer svcid, String taskStatus) throws Exception{
		HostDetails hd = HostDetails.getInstance();
		// A local host writes the task run directly. A remote host sends it through the commander,
		// which must not be null here.
		if (!hd.isRemoteHost())
			SchedulerUtils.getInstance().insertNewTaskRun(svcid, new Date(), null, taskStatus, false);
		else{
			TaskRunMessage taskRun = new TaskRunMessage();
			taskRun.setTaskId(svcid);
			taskRun.setStartDate(new Date());
			taskRun.setExitStatus("OK");
			taskRun.setStatus(taskStatus);
			taskRun.setSchedulerId(this.schedulerId);

			if (logger.isDebugEnabled())
				logger.debug("[ServiceExcutor] Submitting insertTaskRunProperties request "+svcid+" -- "+taskRun.getStartDate());

			commander.insertTaskRunProperties(taskRun);
		}
	}

	/**
	 * This is a daemon thread, so it never keeps the JVM alive. Every 30 minutes it checks the
	 * poll time of each active service and only logs the ids that fail.
	 */
	private class ServiceChecker extends Thread {

		private static final long CHECK_TIME = 1800000;
		private Logger logger;

		public ServiceChecker(Logger log){
			this.logger=log;
			setDaemon(true);
		}

		@Override
		public void run(){

			while (true){
				try{
					// The first check happens one full interval after start. Any interruption is
					// ignored and the loop goes on.
					Thread.sleep(CHECK_TIME);
				}catch(Exception e){}

				try {
					logger.info("Perform service poll execution check...");
					boolean iscorrect;
					int err=0;
					ArrayList<Integer> lst=null;
					// Iterating a synchronizedMap requires holding its lock for the whole loop.
					synchronized (_serviceMap) {
						for (AbstractService as : _serviceMap.values()){
							if (as != null && !as.isKilled() && !as.isStopped()){
								try {
									iscorrect = as.checkServicePollTime();
									if (!iscorrect){
										err++;
										if (lst == null) lst = new ArrayList<>();
										lst.add(as.getServiceid());
									}
								} catch (Exception e) {
									logError(e, "Error during specific service pool execution");
								}
							}
						}
					}
					if (err > 0)
						logger.warn("Detected #"+err+" services with execution problems... "+lst);

				} catch (Exception e) {
					logError(e, "Error during service pool execution");
				}
			}
		}

		private void logError(Exception e, String message, Object... pars){
			logger.error(String.format("[ServiceChecker] "+message, pars) +"\n"+
					"Stacktrace:"+StringTools.getStacktrace(e));
		}
	}

}
