package com.lorvitec.scheduler.task;

import com.lorvitec.cpit.util.process.ILoggerCallback;
import com.lorvitec.cpit.util.process.ProcessRunner;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * AbstractProcessTask is class which provides
 * support for running process.  The subclass
 * should provide a command line to run, the environment,
 * and working directory.
 * @see ProcessRunner
 * @see AbstractTask
 */
public abstract class AbstractProcessTask extends AbstractTask {

	public static final String TASK_LOG_PROCESS_ERROR_PROPS = "task.log.process.error";
	
	/**
	 * Holds the runner of the most recent run only; each runProcess call replaces it, so doKill
	 * can reach only the latest process.
	 */
	private ProcessRunner pr = null;
	private boolean identifyLogLevel = false;
	protected int exitValue;
	protected ILoggerCallback logcallback;
	/**
	 * Space char used by task classes when building command line
	 */
	protected static final char SPACE = ' ';
	/**
	 * By default wait for spawned process to complete
	 */
	protected boolean waitFor = true;
	/**
	 * The number of milliseconds for the process to finish.   It's 0 by default.
	 */
	protected long timeout = 0;
	/**
	 * When the process killed or terminated prematurely this flag is true.
	 */
	protected boolean processKilled;
	public void setIdentifyProcessLogLevel(boolean val){
		identifyLogLevel = val;
	}
	/**
	 * @return the number of milliseconds the process should finish, otherwise its killed
	 */
	public long getTimeout() {
		return this.timeout;
	}

	/**
	 * Sets the number of milliseconds for the process to finish, otherwise it will be killed off.
	 * <p> If timeoutInMills = null then sets timeout = 0.
	 * @param timeoutInMills the number of milliseconds for the process to finish
	 */
	public void setTimeout(String timeoutInMills) {
		if (timeoutInMills != null){
			// A non-numeric or empty value throws NumberFormatException and leaves the timeout
			// unchanged; "30000" gives 30 seconds.
			this.timeout = Long.parseLong(timeoutInMills);
		} else {
			this.timeout = 0;
		}
	}

	/**
	 * Runs an external process built from {@link #getCommandLine()},
	 * {@link #getEnvironment()} and {@link #getWorkingDirectory()}.
	 * 
	 * @return the exit value. 0 for success, otherwise failure
	 * @throws IOException on stream or process I/O failure
	 * @throws InterruptedException if interrupted while waiting for the process
	 */
	public int runProcess() throws IOException, InterruptedException {
		String commandLine = getCommandLine();
		String[] environment = getEnvironment();
		File workingDirectory = getWorkingDirectory();
		// Also kept in the field so subclasses can read the result after the call returns.
		exitValue = runProcess(commandLine, environment, workingDirectory);
		return exitValue;
	}
	/**
	 * Runs an external process.
	 * @param commandLine the command line for the command to run.
	 * @param environment optional environment variables to set before like {@code MONGO_HOME=/opt/mongodb}
	 * @param workingDirectory an optional working directory for the external process to run in.
	 * @return the exit value. 0 for success, otherwise failure
	 * @throws IOException on stream or process I/O failure
	 * @throws InterruptedException if interrupted while waiting for the process
	 * @see ProcessRunner
	 */
	public int runProcess(String commandLine, String[] environment, File workingDirectory) throws IOException, InterruptedException {
		pr = new ProcessRunner();
		pr.setLogger(logger);
		pr.setTimer(timer);
		pr.setLogCallback(logcallback);
		pr.identifyLogLevel(identifyLogLevel);
		// waitFor and timeout are read only at this point, so their setters must be called before
		// a run to take effect.
		exitValue = pr.run(commandLine, environment, workingDirectory, waitFor, timeout);
		return exitValue;
	}

	/**
	 * Runs an external process given as an array of command line arguments.
	 * @param commandline the command line arguments for the command to run.
	 * @param environment optional environment variables to set before like <code>MONGO_HOME=/opt/mongodb</code>
	 * @param workingDirectory an optional working directory for the external process to run in.
	 * @return the exit value. 0 for success, otherwise failure
	 * @throws IOException on stream or process I/O failure
	 * @throws InterruptedException if interrupted while waiting for the process
	 * @see ProcessRunner
	 */
	public int runProcess(String[] commandline, String[] environment, File workingDirectory) throws IOException, InterruptedException {
		pr = new ProcessRunner();
		pr.setLogger(logger);
		pr.setTimer(timer);
		pr.identifyLogLevel(identifyLogLevel);
		exitValue = pr.run(commandline, environment, workingDirectory, waitFor, timeout);
		return exitValue;
	}
	
	/**
	 * Runs an external process described by the passed in properties.
	 * @param props the properties describing the process to run
	 * @param throwsAllExceptions passed on to {@link ProcessRunner} to control exception handling
	 * @return the exit value from the process
	 * @throws Exception on any failure while running the process
	 */
	public int runProcess(Properties props, boolean throwsAllExceptions) throws Exception{
		// This overload passes no explicit waitFor or timeout; the runner takes everything it
		// needs from props.
		pr = new ProcessRunner();
		pr.setLogger(logger);
		pr.setTimer(timer);
		pr.identifyLogLevel(identifyLogLevel);
		exitValue = pr.run(props, throwsAllExceptions);
		return exitValue;
	}

	/**
	 * @see #runProcess(Properties, boolean)
	 * @param props the properties describing the process to run
	 * @return the exit value from operating system process call
	 */
	public int runProcess(Properties props) throws Exception {
		// Defaults throwsAllExceptions to false.
		return runProcess(props, false);
	}
	@Override
	protected void doKill(){
		// No run has started yet, so there is nothing to kill and processKilled keeps its current
		// value.
		if (pr != null ){
			// Records whether the runner reported the process as killed, so callers can tell a
			// kill from a normal exit.
			this.processKilled = pr.kill();
		}
		// The process is stopped first, then the base kill handling runs.
		super.doKill();
	}
	/**
	 * Returns the working directory for the external process, null by default
	 */
	public File getWorkingDirectory(){
		// Subclasses override this to set a directory; null is passed to the runner as is.
		return null;
	}
	/**
	 * Returns the environment context when start external process
	 */
	public String[] getEnvironment(){
		// Subclasses override this to add variables; null is passed to the runner as is.
		return null;
	}
	/**
	 * Returns the command line to run
	 */
	public abstract String getCommandLine();
	
	public void setWaitFor(boolean waitFor) {
		this.waitFor = waitFor;
	}
		
}
