package com.lorvitec.cpit.etl;

/**
 * Checker of datasets against their definitions, bound to the configuration of one ETL run.
 */
public class DefChecker {

    private LoggingHelper loggingHelper;

    private DBConf conf;

    public void setLoggingHelper(LoggingHelper h) {
        this.loggingHelper = h;
    }

    public void setConf(DBConf c) {
        this.conf = c;
    }
}
