package com.lorvitec.scheduler.task.action;

import com.lorvitec.cpit.util.process.ProcessRunner;

/**
 * Runs the command line of the {@code shell.command} setting through the OS shell
 * ({@code /bin/sh -c} on Unix, {@code cmd /c} on Windows).
 */
public class ShellAction extends Action {

    public static final String SHELL_COMMAND = "shell.command";

    private ProcessRunner pr;
    private String command;

    public ShellAction() {
    }

    /**
     * Loads the command line to run.
     */
    public void loadAction() throws Exception {
        logger.info("Loading shell action...");
        command = properties.getProperty(SHELL_COMMAND);
        if (command == null || "".equals(command)) {
            logger.error("No property " + SHELL_COMMAND + " defined. No action will be taken.");
        }
    }

    /**
     * Runs the command line through the shell; a non-zero exit is logged as an error.
     */
    public void executeAction() throws Exception {
        if (command == null || "".equals(command)) {
            return;
        }
        String[] cmdArray;
        if (System.getProperty("os.name").startsWith("Windows")) {
            cmdArray = new String[] {"cmd", "/c", command};
        } else {
            cmdArray = new String[] {"/bin/sh", "-c", command};
        }
        pr = new ProcessRunner();
        pr.setLogger(logger);
        pr.setTimer(timer);

        logger.info("Executing shell command: " + command);
        int exitValue = pr.run(cmdArray, null, null, true, 0);
        if (exitValue != 0) {
            logger.error("Shell command completed with errors... exit code: " + exitValue);
        } else {
            logger.info("Shell command executed.");
        }
    }

    public void doKill() {
        logger.info("Killing action");
        if (pr != null) {
            pr.kill();
        }
    }
}
