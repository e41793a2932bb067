package com.lorvitec.cpit.database;

import java.util.Arrays;
import java.util.List;

/**
 * Status of a task as stored in TASKSTATUS.
 */
public interface ITaskStatus {

    int getTaskid();

    String getStatus();

    String getExitcode();

    /**
     * Returns the more severe of two exit codes (null &lt; OK &lt; WARNING &lt; ERROR &lt; FAILED
     * &lt; KILLED); an unknown code counts as less severe than OK.
     */
    static String evaluateExitcode(String current, String reported) {
        if (current == null)
            return reported;
        if (reported == null)
            return current;
        List<String> severity = Arrays.asList("OK", "WARNING", "ERROR", "FAILED", "KILLED");
        return severity.indexOf(reported.toUpperCase()) > severity.indexOf(current.toUpperCase()) ? reported : current;
    }
}
