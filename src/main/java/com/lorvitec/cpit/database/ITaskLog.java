package com.lorvitec.cpit.database;

import com.lorvitec.cpit.querymanager.QueryParameters;

import java.math.BigDecimal;

/**
 * Sink of task log lines and task runs in the database.
 */
public interface ITaskLog {

    /**
     * Stores a TASK_LOG row: taskid, ts, level, message, error code.
     */
    void storeMessage(QueryParameters qp) throws Exception;

    /**
     * Stores a TASK_LOG row whose id is the first parameter.
     */
    void storeMessageWithSequence(QueryParameters qp) throws Exception;

    /**
     * Returns the next TASK_LOG id.
     */
    BigDecimal getTaskLogNewSequence() throws Exception;
}
