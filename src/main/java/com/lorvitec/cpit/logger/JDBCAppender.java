package com.lorvitec.cpit.logger;

import java.io.File;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Base of the appenders that flush log events to the database. A subclass writes one event in
 * {@link #appendImpl(LoggingEvent)}; a failure goes to the appender's error handler.
 */
public abstract class JDBCAppender extends AppenderSkeleton {

    /** Folder, ending with a separator, that files named in OUTPUT events are copied to. */
    String storagePath = "";

    /** Sets the storage folder (log4j option StoragePath). */
    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath.endsWith("/") || storagePath.endsWith(File.separator)
                ? storagePath : storagePath + File.separator;
    }

    /** Writes one event to the database. */
    abstract void appendImpl(LoggingEvent event) throws Exception;

    @Override
    protected void append(LoggingEvent event) {
        try {
            appendImpl(event);
        } catch (Exception e) {
            errorHandler.error("Could not write log event to the database", e, ErrorCode.WRITE_FAILURE, event);
        }
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }

    @Override
    public void close() {
        closed = true;
    }
}
