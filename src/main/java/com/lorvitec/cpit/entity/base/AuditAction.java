package com.lorvitec.cpit.entity.base;

/**
 * Audit actions (AUDIT_MSG.AUDITACTIONID) of task runs. The scheduler's own events use 400-404.
 */
public class AuditAction {

    /**
     * Audit action ids.
     */
    public enum AuditActionID {
        ACT_LOADED_OBJECTS(300),
        LOADED_DATA(301),
        LOADED_CONF(302),
        TASK_STARED(303),
        TASK_ENDED(304);

        private final Integer id;

        AuditActionID(int id) {
            this.id = id;
        }

        public Integer getID() {
            return id;
        }
    }

    /**
     * Tells whether the messages of an action form a series (AUDIT_MSG_SERIES), as the task
     * durations of TASK_ENDED do.
     */
    public static boolean isAMessageSeries(Integer auditactionid) {
        return AuditActionID.TASK_ENDED.getID().equals(auditactionid);
    }
}
