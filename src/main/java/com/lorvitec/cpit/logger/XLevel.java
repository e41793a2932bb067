package com.lorvitec.cpit.logger;

import org.apache.log4j.Level;

/**
 * The custom log4j levels of the task log. Each name equals the TASK_LOG type it is stored with.
 */
public class XLevel extends Level {

    private static final long serialVersionUID = 1L;

    public static final int START_INT = 20100;
    public static final int STOP_INT = 20110;
    public static final int OUTPUT_INT = 20200;
    public static final int REPORT_INT = 20300;
    public static final int STAT_INT = 20400;
    public static final int FAIL_INT = 45000;
    public static final int ALERT_INT = 50100;

    /** Start of a task run. */
    public static final XLevel START = new XLevel(START_INT, "START", 6);
    /** End of a task run. */
    public static final XLevel STOP = new XLevel(STOP_INT, "STOP", 6);
    /** A file produced by a task, message "[file://path]". */
    public static final XLevel OUTPUT = new XLevel(OUTPUT_INT, "OUTPUT", 6);
    public static final XLevel REPORT = new XLevel(REPORT_INT, "REPORT", 6);
    public static final XLevel STAT = new XLevel(STAT_INT, "STAT", 6);
    /** An error that makes the task fail; worse than ERROR. */
    public static final XLevel FAIL = new XLevel(FAIL_INT, "FAIL", 3);
    public static final XLevel ALERT = new XLevel(ALERT_INT, "ALERT", 1);

    protected XLevel(int level, String name, int syslogEquivalent) {
        super(level, name, syslogEquivalent);
    }
}
