package com.lorvitec.cpit.etl.util;

import java.util.HashMap;

/**
 * Figures of one ETL load run: rows loaded and elapsed times (seconds).
 */
public class AuditStats {

    private long loadedTs;

    private long loadedObjrel;

    private long loadElapsedTime;

    private long overallElapsedTime;

    /**
     * Adds n to the count of loaded data rows.
     */
    public void addLoadedTs(long n) {
        loadedTs += n;
    }

    /**
     * Adds n to the count of loaded object relationship rows.
     */
    public void addLoadedObjrel(long n) {
        loadedObjrel += n;
    }

    public long getLoadedTs() {
        return loadedTs;
    }

    public void setLoadElapsedTime(long seconds) {
        loadElapsedTime = seconds;
    }

    public void setOverallElapsedTime(long seconds) {
        overallElapsedTime = seconds;
    }

    /**
     * Returns the figures under the keys of the task run statistics ("#LOADEDTS", ...), as decimal
     * strings.
     */
    public HashMap<String, String> getStatsAsMap() {
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("#LOADEDTS", Long.toString(loadedTs));
        m.put("#LOADEDOBJREL", Long.toString(loadedObjrel));
        m.put("#ELAPSEDLOAD", Long.toString(loadElapsedTime));
        m.put("#ELAPSEDTOTAL", Long.toString(overallElapsedTime));
        return m;
    }
}
