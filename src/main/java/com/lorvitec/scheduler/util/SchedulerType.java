/*
 * Reads scheduler identity settings from the shared Settings instance and derives the scheduler
 * type from them. Scheduler ids 0 and -1 denote the default scheduler, whose type is always
 * database whatever scheduler.type says.
 */
package com.lorvitec.scheduler.util;

import com.lorvitec.cpit.Settings;
import com.lorvitec.cpit.util.text.StringTools;

/**
 * 
 * <p>
 * <b>Core Product</b>
 * </p>
 * Class store following information:
 * following scheduler variables:
 * <li> ${scheduler.id} </li>
 * <li> ${scheduler.type} </li>
 */
public class SchedulerType {

    public static final String CONF_SCHEDULER_ID = "scheduler.id"; //$NON-NLS-1$ 
    public static final String CONF_SCHEDULER_TYPE = "scheduler.type";//$NON-NLS-1$
    
    public static final String CONF_SCHEDULER_REPOSITORY_SHARED = "scheduler.repository.shared";//$NON-NLS-1$
    
    /**
     * Returns true only when the id is neither 0 nor -1 and the type is ws, in any letter case.
     * Long.parseLong throws NumberFormatException when scheduler.id is unset or not a number, so a
     * numeric id must be configured.
     */
    public static boolean isWSScheduler() {
        Settings st = Settings.getInstance();
        String type =  st.getProperty(CONF_SCHEDULER_TYPE);
        Long id = Long.parseLong(getSchedulerId());
        if(id != 0 && id != -1) {
            if("ws".equalsIgnoreCase(type)) { //$NON-NLS-1$
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }
    
    public static String getSchedulerId() {
        Settings st = Settings.getInstance();
        return st.getProperty(CONF_SCHEDULER_ID);
    }
    
    /**
     * Example: id 5 with type ws gives ws, id 0 with type ws gives database, and id 5 with no type
     * gives database.
     */
    public static String getSchedulerType() {
        Settings st = Settings.getInstance();
        String type =  st.getProperty(CONF_SCHEDULER_TYPE);
        if(StringTools.isEmpty(type)) {
            // database is default scheduler
            type = "database"; //$NON-NLS-1$
        }
        // make validation: for default and not "-1" schedulerID - type is always "database"
        Long id = Long.parseLong(getSchedulerId());
        if(id == 0 || id == -1) {
            type = "database"; //$NON-NLS-1$
        }
        return type;
    }
    
    /**
     * A missing or empty value, or any value other than false in any letter case, counts as
     * shared.
     */
    @Deprecated
    public static boolean isSharedRepository() {
        Settings st = Settings.getInstance();
        String shared =  st.getProperty(CONF_SCHEDULER_REPOSITORY_SHARED);
        if(StringTools.isEmpty(shared)) {
            return true;
        }
        else {
            if(Boolean.FALSE.toString().equalsIgnoreCase(shared)) {
                return false;
            }
            return true;
        }
    }
}
