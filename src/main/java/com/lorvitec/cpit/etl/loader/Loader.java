package com.lorvitec.cpit.etl.loader;

import com.lorvitec.cpit.etl.DBConf;
import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.etl.LoggingHelper;

/**
 * A load module of the ETL engine ("load.N.module"): writes datasets to a target. For each dataset
 * a new instance is created and called as setLoggingHelper, connect, load, disconnect,
 * isErrorStatus. Implementations need a public no-argument constructor.
 */
public abstract class Loader {

    private LoggingHelper loggingHelper;

    private DBConf conf;

    private int moduleIndex;

    private boolean errorStatus = false;

    public void setLoggingHelper(LoggingHelper h) {
        this.loggingHelper = h;
    }

    public LoggingHelper getLoggingHelper() {
        return loggingHelper;
    }

    /**
     * Binds this loader to the run configuration.
     * @param moduleIndex the N of "load.N.module", 1-based
     */
    public void connect(int moduleIndex, DBConf conf) throws Exception {
        this.moduleIndex = moduleIndex;
        this.conf = conf;
    }

    public DBConf getConf() {
        return conf;
    }

    public int getModuleIndex() {
        return moduleIndex;
    }

    /**
     * Writes the rows of the dataset to the target. Errors on the data are logged and set the
     * error status.
     */
    public abstract void load(DataSet ds) throws Exception;

    /**
     * Releases what this loader holds. The connection of the configuration belongs to its owner and
     * stays open.
     */
    public void disconnect() throws Exception {
    }

    /**
     * Returns true if this load had errors.
     */
    public boolean isErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(boolean errorStatus) {
        this.errorStatus = errorStatus;
    }
}
