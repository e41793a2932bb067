package com.lorvitec.cpit.logger;

import com.lorvitec.cpit.Settings;
import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.util.list.LimitedSizeLinkedList;
import com.lorvitec.cpit.util.mail.MailService;
import com.lorvitec.cpit.util.mail.MailServiceFactory;
import com.lorvitec.cpit.util.text.SimpleReplacer;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.NDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Wrapper over a log4j 1.2 logger with a context of its own. The context (properties and
 * sub-components such as the task id) travels with every event as its MDC, where appenders such
 * as {@link TaskLogJDBCAppender} read it. Each instance also keeps the worst level logged through
 * it and, once enabled, a bounded cache of its WARN and worse entries.
 */
public class Logger implements ILogger {

    /** Level of failures, worse than ERROR. */
    public static final Level FAIL = XLevel.FAIL;

    /** Property that holds the sub-components, a map from key to value. */
    private static final String SUBCOMPONENTS = "prop.subcomponents";

    /** MDC key of the error code, a String. */
    private static final String ERROR_CODE = "ERROR_CODE";

    /** Rolling suffix of the per-instance log files: one file per hour. */
    private static final String INSTANCE_FILE_DATE_PATTERN = "'.'yyyy-MM-dd-HH";

    private static final String INSTANCE_FILE_LAYOUT = "%d{ISO8601} %-5p [%t] %m%n";

    private static final int DIAGNOSTIC_CACHE_SIZE = 500;

    private static final String FQCN = Logger.class.getName();

    private final org.apache.log4j.Logger log4j;

    private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

    private Level worstLoggedLevel;

    private LimitedSizeLinkedList<InnerLogEntry> diagnosticCache;

    /**
     * One cached log entry.
     */
    public class InnerLogEntry {
        /** Event time, epoch milliseconds. */
        public Long ts;
        /** Level name. */
        public String level;
        public String message;
        /** Error code, may be null. */
        public ErrorCode ecode;

        @Override
        public String toString() {
            return "[" + ts + "] " + level + (ecode == null ? "" : " " + ecode) + " " + message;
        }
    }

    private Logger(org.apache.log4j.Logger log4j) {
        this.log4j = log4j;
    }

    /** @return a new logger over the log4j root logger */
    public static Logger getLogger() {
        return new Logger(org.apache.log4j.Logger.getRootLogger());
    }

    /** @return a new logger, with an empty context, for the class */
    public static Logger getLogger(Class<?> c) {
        return new Logger(org.apache.log4j.Logger.getLogger(c));
    }

    /** @return a new logger, with an empty context, for the name */
    public static Logger getLogger(String name) {
        return new Logger(org.apache.log4j.Logger.getLogger(name));
    }

    /**
     * Attaches to the log4j logger named instanceKey a file appender writing
     * <code>${BASE_DIR}/&lt;component&gt;/log/&lt;instanceKey&gt;.log</code>, rolled every hour. A
     * previous appender of the same instance is replaced.
     *
     * @param level the logger's level name (e.g. DEBUG, ALL), or null to inherit it
     * @param append true to append to an existing file
     * @return the path of the log file
     */
    public static String loadLoggerAppenderForInstance(String instanceKey, String component, String level, boolean append) {
        String file = new SimpleReplacer().replace("${BASE_DIR}/" + component + "/log/" + instanceKey + ".log");
        org.apache.log4j.Logger l = org.apache.log4j.Logger.getLogger(instanceKey);
        l.removeAppender(instanceKey);
        DailyRollingFileAppender a = new DailyRollingFileAppender();
        a.setName(instanceKey);
        a.setLayout(new PatternLayout(INSTANCE_FILE_LAYOUT));
        a.setFile(file);
        a.setAppend(append);
        a.setDatePattern(INSTANCE_FILE_DATE_PATTERN);
        a.activateOptions();
        l.addAppender(a);
        l.setLevel(level == null ? null : Level.toLevel(level));
        return file;
    }

    /**
     * @return the suffix the per-instance log file gets when it is rolled for the hour of d
     */
    public static String formatLoggerAppenderForInstanceFileSuffix(String instanceKey, Date d) {
        return new SimpleDateFormat(INSTANCE_FILE_DATE_PATTERN).format(d);
    }

    /**
     * @return the sub-component value the event carries for key, as text, or null
     */
    public static String getSubComponent(LoggingEvent ev, String key) {
        Object subcomponents = ev.getMDC(SUBCOMPONENTS);
        if (!(subcomponents instanceof Map)) {
            return null;
        }
        Object value = ((Map<?, ?>) subcomponents).get(key);
        return value == null ? null : value.toString();
    }

    // ---- context

    /** Sets a context property; a null value removes it. */
    public void putProperty(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    /** @return the context property, or null */
    public Object getProperty(String key) {
        return properties.get(key);
    }

    /** Removes a context property. */
    public void removeProperty(String key) {
        properties.remove(key);
    }

    /** Sets a sub-component, e.g. "taskid". */
    @SuppressWarnings("unchecked")
    public synchronized void setSubcomponent(String key, Object value) {
        // A new map each time: a map read with getProperty is never changed afterwards.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        Object old = properties.get(SUBCOMPONENTS);
        if (old instanceof Map) {
            m.putAll((Map<String, Object>) old);
        }
        m.put(key, value);
        properties.put(SUBCOMPONENTS, m);
    }

    /** @return the sub-component value, or null */
    public Object getSubComponent(String key) {
        Object m = properties.get(SUBCOMPONENTS);
        return m instanceof Map ? ((Map<?, ?>) m).get(key) : null;
    }

    /** Removes one sub-component. */
    @SuppressWarnings("unchecked")
    public synchronized void removeSubcomponent(String key) {
        Object old = properties.get(SUBCOMPONENTS);
        if (old instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<String, Object>((Map<String, Object>) old);
            m.remove(key);
            putProperty(SUBCOMPONENTS, m.isEmpty() ? null : m);
        }
    }

    /** Removes every sub-component. */
    public void resetSubcomponent() {
        properties.remove(SUBCOMPONENTS);
    }

    // ---- level state and diagnostic cache

    @Override
    public boolean isDebugEnabled() {
        return log4j.isDebugEnabled();
    }

    /**
     * @return the worst standard level or FAIL logged through this instance, null if none
     */
    public synchronized Level getWorstLoggedLevel() {
        return worstLoggedLevel;
    }

    /** From now on keeps the WARN and worse entries in a bounded cache. */
    public synchronized void enableDiagnosticLogCaching() {
        if (diagnosticCache == null) {
            diagnosticCache = new LimitedSizeLinkedList<InnerLogEntry>(DIAGNOSTIC_CACHE_SIZE);
        }
    }

    /** @return a copy of the cached entries, oldest first */
    public synchronized LimitedSizeLinkedList<InnerLogEntry> getCachedDiagnosticLogMessages() {
        LimitedSizeLinkedList<InnerLogEntry> copy = new LimitedSizeLinkedList<InnerLogEntry>(DIAGNOSTIC_CACHE_SIZE);
        if (diagnosticCache != null) {
            for (InnerLogEntry e : diagnosticCache) {
                copy.add(e);
            }
        }
        return copy;
    }

    /** Empties the cache; copies handed out before are not touched. */
    public synchronized void clearDiagnosticLogCache() {
        if (diagnosticCache != null) {
            diagnosticCache = new LimitedSizeLinkedList<InnerLogEntry>(DIAGNOSTIC_CACHE_SIZE);
        }
    }

    // ---- task log levels

    /** Logs the start of a task run (level START). */
    public void start(String msg) {
        log(XLevel.START, null, null, msg, null);
    }

    /** Logs the end of a task run (level STOP). */
    public void stop(String msg) {
        log(XLevel.STOP, null, null, msg, null);
    }

    /** Logs at level REPORT. */
    public void report(String msg) {
        log(XLevel.REPORT, null, null, msg, null);
    }

    /** Logs a produced file at level OUTPUT as "[file://path]"; ${...} macros in the path are filled. */
    public void output(String filePath) {
        log(XLevel.OUTPUT, null, null, "[file://" + new SimpleReplacer().replace(filePath) + "]", null);
    }

    /** Logs an alert without mail; see {@link #alert(boolean, ErrorCode, ErrorCode.ErrCodeComps, BigDecimal, String)}. */
    public void alert(ErrorCode ec, String msg) {
        alert(false, ec, null, null, msg);
    }

    /** Logs an alert without mail; see {@link #alert(boolean, ErrorCode, ErrorCode.ErrCodeComps, BigDecimal, String)}. */
    public void alert(ErrorCode ec, ErrorCode.ErrCodeComps comp, String msg) {
        alert(false, ec, comp, null, msg);
    }

    /** See {@link #alert(boolean, ErrorCode, ErrorCode.ErrCodeComps, BigDecimal, String)}. */
    public void alert(boolean notify, ErrorCode ec, ErrorCode.ErrCodeComps comp, String msg) {
        alert(notify, ec, comp, null, msg);
    }

    /**
     * Logs an alert at level ALERT with its error code.
     *
     * @param notify true to also mail the alert to the administrator address, when one is set
     * @param comp the component raising the alert, may be null
     * @param hostid the host concerned, may be null
     */
    public void alert(boolean notify, ErrorCode ec, ErrorCode.ErrCodeComps comp, BigDecimal hostid, String msg) {
        Map<String, Object> extra = new HashMap<String, Object>();
        if (comp != null) {
            extra.put("component", comp.toString());
        }
        if (hostid != null) {
            extra.put("hostid", hostid);
        }
        log(XLevel.ALERT, ec, null, msg, extra);
        if (notify) {
            try {
                String to = Settings.getInstance().getProperty("email.administrator.address");
                if (to != null && to.length() > 0) {
                    MailService mail = MailServiceFactory.getMailService();
                    mail.setLogger(getLogger(Logger.class));
                    mail.addTo(to);
                    String from = Settings.getInstance().getProperty("email.sender");
                    if (from != null && from.length() > 0) {
                        mail.setFrom(from);
                    }
                    mail.setSubject("ALERT " + ec + (comp == null ? "" : " " + comp) + (hostid == null ? "" : " host " + hostid));
                    mail.setContent(msg, "text/plain");
                    mail.sendMessage();
                }
            } catch (RuntimeException e) {
                log4j.error("Could not send the alert mail", e);
            }
        }
    }

    // ---- plain logging: a lone message is logged as is, a message with arguments goes through
    // String.format; the Throwable comes first.

    @Override
    public void debug(String msg) {
        log(Level.DEBUG, null, null, msg, null);
    }

    public void debug(String fmt, Object... args) {
        if (isDebugEnabled()) {
            log(Level.DEBUG, null, null, format(fmt, args), null);
        }
    }

    public void debug(Throwable t) {
        log(Level.DEBUG, null, t, String.valueOf(t), null);
    }

    public void debug(Throwable t, String msg) {
        log(Level.DEBUG, null, t, msg, null);
    }

    @Override
    public void info(String msg) {
        log(Level.INFO, null, null, msg, null);
    }

    @Override
    public void info(String fmt, Object... args) {
        log(Level.INFO, null, null, format(fmt, args), null);
    }

    public void info(Throwable t) {
        log(Level.INFO, null, t, String.valueOf(t), null);
    }

    @Override
    public void warn(String msg) {
        log(Level.WARN, null, null, msg, null);
    }

    public void warn(String fmt, Object... args) {
        log(Level.WARN, null, null, format(fmt, args), null);
    }

    public void warn(Throwable t, String msg) {
        log(Level.WARN, null, t, msg, null);
    }

    @Override
    public void error(String msg) {
        log(Level.ERROR, null, null, msg, null);
    }

    @Override
    public void error(String fmt, Object... args) {
        log(Level.ERROR, null, null, format(fmt, args), null);
    }

    public void error(Throwable t) {
        log(Level.ERROR, null, t, String.valueOf(t), null);
    }

    @Override
    public void error(Throwable t, String msg) {
        log(Level.ERROR, null, t, msg, null);
    }

    @Override
    public void error(Throwable t, String fmt, Object... args) {
        log(Level.ERROR, null, t, format(fmt, args), null);
    }

    /** Logs with an error code, at FAIL when the code is a failure, else at ERROR. */
    public void error(ErrorCode ec, String fmt, Object... args) {
        log(ec.isFailure() ? FAIL : Level.ERROR, ec, null, format(fmt, args), null);
    }

    /** Logs with an error code, at FAIL when the code is a failure, else at ERROR. */
    public void error(ErrorCode ec, Throwable t, String msg) {
        log(ec.isFailure() ? FAIL : Level.ERROR, ec, t, msg, null);
    }

    /** Formats only when there are arguments, so a lone message may contain '%'. */
    private static String format(String fmt, Object[] args) {
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }

    /**
     * Records the entry (worst level, cache) and hands it to the log4j appenders. The custom
     * levels reach the appenders whatever the logger's threshold.
     */
    private void log(Level level, ErrorCode ec, Throwable t, String msg, Map<String, Object> extra) {
        long now = System.currentTimeMillis();
        synchronized (this) {
            // The custom levels other than FAIL say nothing about how a run went.
            if ((!(level instanceof XLevel) || level == FAIL)
                    && (worstLoggedLevel == null || level.isGreaterOrEqual(worstLoggedLevel))) {
                worstLoggedLevel = level;
            }
            if (diagnosticCache != null && level.isGreaterOrEqual(Level.WARN)) {
                InnerLogEntry e = new InnerLogEntry();
                e.ts = now;
                e.level = level.toString();
                e.message = msg;
                e.ecode = ec;
                diagnosticCache.add(e);
            }
        }
        if (!(level instanceof XLevel) && !log4j.isEnabledFor(level)) {
            return;
        }
        Map<String, Object> mdc = new HashMap<String, Object>(properties);
        if (extra != null) {
            mdc.putAll(extra);
        }
        if (ec != null) {
            mdc.put(ERROR_CODE, ec.getErrorCode());
        }
        // Appenders are called outside this instance's lock: they may log themselves.
        log4j.callAppenders(new LoggingEvent(FQCN, log4j, now, level, msg, null,
                t == null ? null : new ThrowableInformation(t), NDC.get(), null, mdc));
    }
}
