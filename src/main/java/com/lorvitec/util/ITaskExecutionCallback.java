package com.lorvitec.util;

/**
 * Callback through which long running framework code reports the progress of a task execution.
 */
public interface ITaskExecutionCallback {

    /**
     * Reports the progress of the current sub task.
     * @param pct progress from 0.0 to 1.0
     */
    void updateExecutionPCT(double pct);

    /**
     * @return the progress of the current sub task, from 0.0 to 1.0
     */
    double getSubTaskExecutionPCT();

    /**
     * @return the progress of the whole task execution
     */
    double getTaskExecutionPCT();
}
