package com.lorvitec.cpit.entity;

/**
 * Database failure of an entity operation, carrying the underlying exception as its cause.
 */
public class ExceptionContainer extends Exception {

    private static final long serialVersionUID = 1L;

    public ExceptionContainer(String message, Throwable cause) {
        super(message, cause);
    }
}
