package com.lorvitec.cpit.xmlser;

/**
 * Raised when an object cannot be written to or read from its XML form.
 */
public class XMLException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLException(String message) {
        super(message);
    }

    public XMLException(String message, Throwable cause) {
        super(message, cause);
    }

    public XMLException(Throwable cause) {
        super(cause);
    }
}
