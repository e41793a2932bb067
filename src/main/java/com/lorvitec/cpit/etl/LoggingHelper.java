package com.lorvitec.cpit.etl;

import com.lorvitec.cpit.logger.ILogger;

/**
 * Forwards the log messages of the ETL classes to the logger of the service that runs them, so that
 * their warnings and errors count in the service's exit code.
 */
public class LoggingHelper {

    private final ILogger logger;

    public LoggingHelper(ILogger log) {
        this.logger = log;
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void error(Throwable t, String msg) {
        logger.error(t, msg);
    }
}
