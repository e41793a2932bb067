package com.lorvitec.cpit.util.process;

import com.lorvitec.cpit.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs external processes. The standard output and error lines go to the logger, prefixed by
 * "[STDOUT]- " and "[STDERR]- ": standard output at INFO, standard error at WARN, or, with
 * {@link #identifyLogLevel(boolean)}, at the level named in the line. A process that exceeds
 * its timeout is killed with its descendants. One runner serves one run; {@link #kill()} may be
 * called from another thread while a run is in progress.
 */
public class ProcessRunner {

    /** Properties form: the names of the processes to run, separated by ';'. */
    public static final String PROCESS_NAME_LIST = "process.name.list";
    /** Properties form: "true" to run the next processes after one that failed. */
    public static final String CONTINUE_ON_ERROR = "continueOnError";
    /** Properties form, per process name: the command. */
    public static final String COMMAND = ".command";
    /** Properties form, per process name: the timeout in seconds, none when absent. */
    public static final String TIMEOUT = ".timeout";
    /** Properties form, per process name: the parameters .parameter.0 ... .parameter.(number-1). */
    public static final String PARAMETER = ".parameter.";
    /** Properties form, per process name: the number of parameters. */
    public static final String PARAMETER_NUMBER = ".parameter.number";

    /** The first level name in a line, for identifyLogLevel. */
    private static final Pattern LEVEL = Pattern.compile("\\b(FATAL|FAILED|FAIL|SEVERE|ERROR|WARNING|WARN|INFO|DEBUG|TRACE)\\b");
    /** How long to wait for the rest of the output once the process has ended. */
    private static final long OUTPUT_END_WAIT_MS = 5000;
    private static Timer defaultTimer;

    private Logger logger = Logger.getLogger(ProcessRunner.class);
    private Timer timer;
    private ILoggerCallback logCallback;
    private boolean identifyLogLevel = false;
    private Process process;
    private volatile boolean killed = false;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Sets the timer that runs the timeout kills. Without one, a shared daemon timer is used.
     */
    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    /**
     * Sets a callback that receives every output line as well.
     */
    public void setLogCallback(ILoggerCallback logCallback) {
        this.logCallback = logCallback;
    }

    /**
     * @param identifyLogLevel true to log each output line at the level it names (ERROR, WARN,
     *        INFO, DEBUG...)
     */
    public void identifyLogLevel(boolean identifyLogLevel) {
        this.identifyLogLevel = identifyLogLevel;
    }

    /**
     * Runs a command line, split into arguments at white space.
     * @see #run(String[], String[], File, boolean, long)
     */
    public int run(String commandLine, String[] env, File workDir, boolean waitFor, long timeoutMs) throws IOException, InterruptedException {
        StringTokenizer st = new StringTokenizer(commandLine);
        String[] cmdArray = new String[st.countTokens()];
        for (int i = 0; i < cmdArray.length; i++) {
            cmdArray[i] = st.nextToken();
        }
        return run(cmdArray, env, workDir, waitFor, timeoutMs);
    }

    /**
     * Runs a command.
     * @param cmdArray the command and its arguments
     * @param env "NAME=value" entries added to the inherited environment, or null
     * @param workDir the working directory, or null for the current one
     * @param waitFor true to wait for the process to end, false to return at once
     * @param timeoutMs the time after which the process is killed, 0 for no limit
     * @return the exit value of the process, 0 when not waiting, -1 if the runner was killed before
     *         the start
     */
    public int run(String[] cmdArray, String[] env, File workDir, boolean waitFor, long timeoutMs) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(cmdArray).directory(workDir);
        if (env != null) {
            for (String var : env) {
                int eq = var.indexOf('=');
                if (eq > 0) {
                    pb.environment().put(var.substring(0, eq), var.substring(eq + 1));
                }
            }
        }
        String command = String.join(" ", cmdArray);
        final Process p;
        synchronized (this) {
            if (killed) {
                logger.warn("Process not started, it was killed: " + command);
                return -1;
            }
            logger.info("Running process: " + command);
            p = pb.start();
            process = p;
        }
        Thread out = pump(p.getInputStream(), false);
        Thread err = pump(p.getErrorStream(), true);
        TimerTask watchdog = null;
        if (timeoutMs > 0) {
            watchdog = new TimerTask() {
                @Override
                public void run() {
                    if (p.isAlive()) {
                        logger.warn("Process timeout of " + timeoutMs + " ms reached, killing: " + command);
                        destroy(p);
                    }
                }
            };
            getTimer().schedule(watchdog, timeoutMs);
        }
        if (!waitFor) {
            return 0;
        }
        try {
            int exitValue = p.waitFor();
            out.join(OUTPUT_END_WAIT_MS);
            err.join(OUTPUT_END_WAIT_MS);
            logger.info("Process ended with exit code " + exitValue + ": " + command);
            return exitValue;
        } catch (InterruptedException e) {
            destroy(p);
            throw e;
        } finally {
            if (watchdog != null) {
                watchdog.cancel();
            }
        }
    }

    /**
     * @see #run(Properties, boolean)
     */
    public int run(Properties props) throws Exception {
        return run(props, false);
    }

    /**
     * Runs, in order, the processes named in {@link #PROCESS_NAME_LIST}. For each name N: the
     * command N.command, the arguments N.parameter.0 ... N.parameter.(k-1) with k =
     * N.parameter.number, and the optional timeout N.timeout in seconds. A process that fails
     * stops the list unless {@link #CONTINUE_ON_ERROR} is "true".
     * @param props the process definitions
     * @param throwsAllExceptions true to throw the exceptions of a run, false to log them and count
     *        the run as failed
     * @return 0 if every process succeeded, otherwise the last non-zero exit value (-1 for an
     *         exception)
     */
    public int run(Properties props, boolean throwsAllExceptions) throws Exception {
        String nameList = props.getProperty(PROCESS_NAME_LIST);
        if (nameList == null) {
            logger.warn("No process to run: " + PROCESS_NAME_LIST + " is not set");
            return 0;
        }
        boolean continueOnError = Boolean.parseBoolean(props.getProperty(CONTINUE_ON_ERROR));
        int result = 0;
        for (String name : nameList.split(";")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            if (killed) {
                break;
            }
            int exitValue;
            try {
                Object timeout = props.get(name + TIMEOUT);
                long timeoutMs = timeout == null ? 0 : Long.parseLong(timeout.toString().trim()) * 1000;
                exitValue = run(buildCommand(props, name), null, null, true, timeoutMs);
            } catch (Exception e) {
                if (throwsAllExceptions) {
                    throw e;
                }
                logger.error(e, "Error running process " + name);
                exitValue = -1;
            }
            if (exitValue != 0) {
                logger.error("Process " + name + " failed with exit code " + exitValue);
                result = exitValue;
                if (!continueOnError) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Kills the running process and its descendants, and prevents further runs of this runner.
     * @return true if a running process was killed
     */
    public boolean kill() {
        Process p;
        synchronized (this) {
            killed = true;
            p = process;
        }
        if (p == null || !p.isAlive()) {
            return false;
        }
        logger.warn("Killing process");
        destroy(p);
        return true;
    }

    private static void destroy(Process p) {
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
    }

    private String[] buildCommand(Properties props, String name) {
        List<String> cmd = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(String.valueOf(props.get(name + COMMAND)));
        while (st.hasMoreTokens()) {
            cmd.add(st.nextToken());
        }
        int number = Integer.parseInt(String.valueOf(props.getOrDefault(name + PARAMETER_NUMBER, "0")).trim());
        for (int i = 0; i < number; i++) {
            cmd.add(String.valueOf(props.get(name + PARAMETER + i)));
        }
        return cmd.toArray(new String[0]);
    }

    private Timer getTimer() {
        if (timer != null) {
            return timer;
        }
        synchronized (ProcessRunner.class) {
            if (defaultTimer == null) {
                defaultTimer = new Timer("ProcessRunner-timeout", true);
            }
            return defaultTimer;
        }
    }

    /**
     * Starts a daemon thread that logs every line of in.
     */
    private Thread pump(InputStream in, boolean stderr) {
        Thread t = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = br.readLine()) != null) {
                    logLine(line, stderr);
                }
            } catch (IOException e) {
                logger.debug("Process output closed: " + e.getMessage());
            }
        }, "ProcessRunner-" + (stderr ? "stderr" : "stdout"));
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void logLine(String line, boolean stderr) {
        String level = stderr ? "WARN" : "INFO";
        if (identifyLogLevel) {
            Matcher m = LEVEL.matcher(line);
            if (m.find()) {
                level = levelOf(m.group(1));
            }
        }
        String text = (stderr ? "[STDERR]- " : "[STDOUT]- ") + line;
        switch (level) {
            case "ERROR":
                logger.error(text);
                break;
            case "WARN":
                logger.warn(text);
                break;
            case "DEBUG":
                logger.debug(text);
                break;
            default:
                logger.info(text);
        }
        if (logCallback != null) {
            logCallback.log(level, line);
        }
    }

    private static String levelOf(String name) {
        switch (name) {
            case "FATAL":
            case "FAILED":
            case "FAIL":
            case "SEVERE":
            case "ERROR":
                return "ERROR";
            case "WARNING":
            case "WARN":
                return "WARN";
            case "DEBUG":
            case "TRACE":
                return "DEBUG";
            default:
                return "INFO";
        }
    }
}
