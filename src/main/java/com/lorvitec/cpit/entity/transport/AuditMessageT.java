/*
 * Mutable holder for one AUDIT_MSG row, filled through setters. EntityDBHelper.insert reads it
 * field by field and binds the values in declaration order: id, ts, action, component,
 * subcomponent, message, elapsed.
 */
package com.lorvitec.cpit.entity.transport;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Row of AUDIT_MSG.
 */
public class AuditMessageT {

    /**
     * EntityDBHelper.readSequence supplies the next AUDIT_MSG id for this field, and insert sends
     * whatever is set here, null included.
     */
    private BigDecimal auditmsgid;
    private Date ts;
    private Integer auditactionid;
    private Integer componentid;
    private String subcomponent;
    private String message;
    private Long elapsed;

    public static AuditMessageT getInstance() {
        return new AuditMessageT();
    }

    public BigDecimal getAuditmsgid() {
        return auditmsgid;
    }

    public void setAuditmsgid(BigDecimal auditmsgid) {
        this.auditmsgid = auditmsgid;
    }

    public Date getTs() {
        return ts;
    }

    public void setTs(Date ts) {
        this.ts = ts;
    }

    public Integer getAuditactionid() {
        return auditactionid;
    }

    public void setAuditactionid(Integer auditactionid) {
        this.auditactionid = auditactionid;
    }

    public Integer getComponentid() {
        return componentid;
    }

    /**
     * The setter takes a primitive int, so once it is set, this field cannot be reset to null.
     * Until then the getter returns null.
     */
    public void setComponentid(int componentid) {
        this.componentid = componentid;
    }

    public String getSubcomponent() {
        return subcomponent;
    }

    public void setSubcomponent(String subcomponent) {
        this.subcomponent = subcomponent;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getElapsed() {
        return elapsed;
    }

    public void setElapsed(Long elapsed) {
        this.elapsed = elapsed;
    }
}
