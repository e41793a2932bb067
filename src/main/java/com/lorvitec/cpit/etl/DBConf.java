package com.lorvitec.cpit.etl;

import com.lorvitec.cpit.etl.util.AuditUtil;
import com.lorvitec.cpit.etl.util.CryptoUtil;

import java.sql.Connection;
import java.util.Properties;

/**
 * Configuration and database context of one ETL load run, handed to every loader: the connection,
 * the ids of the running service and its ETL properties.
 */
public class DBConf {

    private final Connection conn;

    private final String driverName;

    private final String taskid;

    private final String srcid;

    private final String runconfid;

    private final String schedulerid;

    private final String componentid;

    private final Properties props = new Properties();

    private LoggingHelper loggingHelper;

    private CryptoUtil cryptoUtil;

    private DefChecker defChecker;

    private AuditUtil auditUtil;

    private DataSet processingDataset;

    private int processingDatasetIndex = -1;

    /**
     * @param conn the connection the loaders write through; may be null
     * @param driverName the JDBC driver class name, "Oracle" or "jdbc:sqlite:"
     */
    public DBConf(Connection conn, String driverName, String taskid, String srcid, String runconfid, String schedulerid, String componentid) {
        this.conn = conn;
        this.driverName = driverName;
        this.taskid = taskid;
        this.srcid = srcid;
        this.runconfid = runconfid;
        this.schedulerid = schedulerid;
        this.componentid = componentid;
    }

    /**
     * Adds the given ETL properties to this configuration.
     */
    public void loadConf(Properties p) {
        if (p != null) {
            props.putAll(p);
        }
    }

    /**
     * Returns the value of an ETL property, or null if it is not set.
     */
    public String getProperty(String key) {
        return props.getProperty(key);
    }

    /**
     * Returns the value of a load module's property: MODINDEX in keyTemplate is replaced by modIndex,
     * e.g. (2, "load.MODINDEX.module") reads "load.2.module".
     */
    public String getPropertyForMod(int modIndex, String keyTemplate) {
        return getProperty(keyTemplate.replace("MODINDEX", Integer.toString(modIndex)));
    }

    /**
     * Records the dataset being loaded and its 0-based position in the run.
     */
    public void setProcessingDataset(DataSet ds, int index) {
        this.processingDataset = ds;
        this.processingDatasetIndex = index;
    }

    public Connection getConnection() {
        return conn;
    }

    public String getTaskid() {
        return taskid;
    }

    public String getSrcid() {
        return srcid;
    }

    public String getComponentid() {
        return componentid;
    }

    public void setLoggingHelper(LoggingHelper h) {
        this.loggingHelper = h;
    }

    public void setCryptoUtil(CryptoUtil c) {
        this.cryptoUtil = c;
    }

    public void setDefChecker(DefChecker d) {
        this.defChecker = d;
    }

    public void setAuditUtil(AuditUtil a) {
        this.auditUtil = a;
    }

    public AuditUtil getAuditUtil() {
        return auditUtil;
    }
}
