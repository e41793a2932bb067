package com.lorvitec.cpit.querymanager;

/**
 * Failure of a query or of the database access behind the QueryManager.
 */
public class QueryException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
