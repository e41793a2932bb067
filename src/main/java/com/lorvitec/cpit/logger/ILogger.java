package com.lorvitec.cpit.logger;

/**
 * The logging calls that ETL-side code (data savers, schema handlers) makes. Messages with
 * arguments are formatted with String.format; a lone message is never formatted.
 */
public interface ILogger {

    boolean isDebugEnabled();

    void debug(String msg);

    void info(String msg);

    void info(String fmt, Object... args);

    void warn(String msg);

    void error(String msg);

    void error(String fmt, Object... args);

    void error(Throwable t, String msg);

    void error(Throwable t, String fmt, Object... args);
}
