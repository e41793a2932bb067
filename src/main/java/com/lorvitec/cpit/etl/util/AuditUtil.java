package com.lorvitec.cpit.etl.util;

import com.lorvitec.cpit.entity.base.AuditAction;
import com.lorvitec.cpit.etl.DBConf;
import com.lorvitec.cpit.etl.LoggingHelper;
import com.lorvitec.cpit.querymanager.QueryManager;
import com.lorvitec.cpit.querymanager.QueryParameters;

import java.util.Date;

/**
 * Collects the figures of one ETL load run and writes their audit summary.
 */
public class AuditUtil {

    private static final String INSERT_AUDIT = "DatabaseSchedulerCommander.insertAudit";

    private final AuditStats stats = new AuditStats();

    private DBConf conf;

    private LoggingHelper loggingHelper;

    public void setConf(DBConf c) {
        this.conf = c;
    }

    public void setLoggingHelper(LoggingHelper h) {
        this.loggingHelper = h;
    }

    /**
     * Returns the figures of this run; always the same object.
     */
    public AuditStats getEtlLoadedStats() {
        return stats;
    }

    /**
     * Writes the audit record of the loaded data rows, with subcomponent
     * "#etlid:&lt;taskid&gt;#srcid:&lt;srcid&gt;#" and the component of the run.
     */
    public void auditSummaryLoaderActions() throws Exception {
        StringBuilder idstr = new StringBuilder("#etlid:").append(conf.getTaskid()).append("#");
        if (isSet(conf.getSrcid())) {
            idstr.append("srcid:").append(conf.getSrcid()).append("#");
        }
        String message = stats.getLoadedTs() + " DATA rows loaded";

        QueryParameters qp = new QueryParameters();
        qp.add(new Date());
        qp.add(AuditAction.AuditActionID.LOADED_DATA.getID());
        qp.add(isSet(conf.getComponentid()) ? Integer.valueOf(conf.getComponentid()) : null);
        qp.add(idstr.toString());
        qp.add(message);
        new QueryManager().execute(INSERT_AUDIT, qp);
        loggingHelper.info("[AuditUtil] " + idstr + " " + message);
    }

    /** The ids come as ""+id, so a missing one reads "null". */
    private static boolean isSet(String id) {
        return id != null && id.length() != 0 && !"null".equals(id);
    }
}
