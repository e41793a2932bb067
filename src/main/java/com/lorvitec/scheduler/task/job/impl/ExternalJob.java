package com.lorvitec.scheduler.task.job.impl;

import com.lorvitec.scheduler.task.AbstractProcessTask;
import com.lorvitec.scheduler.util.SchedulerProcessHandler;

/**
 * Task that runs the command of its {@code job.command} property in a helper JVM
 * (see {@link SchedulerProcessHandler}). The process output goes into the task log; a non-zero
 * exit code gives exit code ERROR.
 */
public class ExternalJob extends AbstractProcessTask {

    public static final String JOB_COMMAND = "job.command";

    public ExternalJob() {
        super();
    }

    /**
     * The java command line launching SchedulerProcessHandler with the job command.
     */
    @Override
    public String getCommandLine() {
        return SchedulerProcessHandler.buildSchedulerProcessHandlerCommandLine(props.getProperty(JOB_COMMAND));
    }

    /**
     * Runs the job command and logs an error on a non-zero exit code.
     */
    @Override
    public void doExecution() throws Exception {
        String command = props.getProperty(JOB_COMMAND);
        if (command == null || "".equals(command)) {
            logger.error("No property " + JOB_COMMAND + " defined. No job will be run.");
            return;
        }
        logger.info("Running external job: " + command);
        int exit = runProcess();
        if (exit != 0) {
            logger.error("External job completed with errors... exit code: " + exit);
        } else {
            logger.info("External job executed.");
        }
    }
}
