package com.lorvitec.cpit.util.process;

/**
 * Receives every output line of a process run by {@link ProcessRunner}.
 */
public interface ILoggerCallback {

    /**
     * Called once per output line.
     * @param level the level the line is logged at: "DEBUG", "INFO", "WARN" or "ERROR"
     * @param line the line as the process wrote it
     */
    void log(String level, String line);
}
