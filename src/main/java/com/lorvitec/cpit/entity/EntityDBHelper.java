package com.lorvitec.cpit.entity;

import com.lorvitec.cpit.entity.transport.AuditMessageT;
import com.lorvitec.cpit.entity.transport.TaskT;
import com.lorvitec.cpit.querymanager.ExtractedData;
import com.lorvitec.cpit.querymanager.QueryException;
import com.lorvitec.cpit.querymanager.QueryManager;
import com.lorvitec.cpit.querymanager.QueryParameters;

import java.math.BigDecimal;

/**
 * Reads and writes entities (TaskT, AuditMessageT) through the named queries of the QueryManager.
 * Related entities are not loaded, whatever the entity's maxHops.
 */
public class EntityDBHelper {

    /**
     * Loads the entity with the key of the given one; returns null when there is no such row.
     */
    public Object select(Object entity) throws ExceptionContainer {
        TaskT key = (TaskT) entity;
        QueryParameters qp = new QueryParameters();
        qp.add(key.getTaskid());
        ExtractedData ed = run("Task.select", qp).getExtractedData();
        if (ed.getLoadedRows() == 0)
            return null;
        TaskT task = TaskT.getInstance();
        task.setTaskid(key.getTaskid());
        task.setMaxHops(key.getMaxHops());
        task.setName((String) ed.getCell(0, "NAME"));
        task.setSrcid((BigDecimal) ed.getCell(0, "SRCID"));
        return task;
    }

    /**
     * Returns the next id of the entity's table (AUDIT_MSG for an AuditMessageT).
     */
    public BigDecimal readSequence(Object entity) throws ExceptionContainer {
        if (!(entity instanceof AuditMessageT))
            throw new IllegalArgumentException("No sequence for " + entity.getClass().getName());
        try {
            return BigDecimal.valueOf(new QueryManager().readSequence("AUDIT_MSG"));
        } catch (QueryException e) {
            throw new ExceptionContainer("Cannot read the AUDIT_MSG sequence", e);
        }
    }

    /**
     * Inserts the entity as one row (an AuditMessageT into AUDIT_MSG).
     */
    public void insert(Object entity) throws ExceptionContainer {
        AuditMessageT am = (AuditMessageT) entity;
        QueryParameters qp = new QueryParameters();
        qp.add(am.getAuditmsgid());
        qp.add(am.getTs());
        qp.add(am.getAuditactionid());
        qp.add(am.getComponentid());
        qp.add(am.getSubcomponent());
        qp.add(am.getMessage());
        qp.add(am.getElapsed());
        run("EntityDBHelper.insertAuditMessage", qp);
    }

    private static QueryManager run(String queryName, QueryParameters qp) throws ExceptionContainer {
        try {
            QueryManager qm = new QueryManager();
            qm.execute(queryName, qp);
            return qm;
        } catch (QueryException e) {
            throw new ExceptionContainer("Error executing " + queryName, e);
        }
    }
}
