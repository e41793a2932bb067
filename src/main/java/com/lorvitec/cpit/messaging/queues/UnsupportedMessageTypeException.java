package com.lorvitec.cpit.messaging.queues;

/**
 * Raised when received text is not a message of a known type.
 */
public class UnsupportedMessageTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedMessageTypeException() {
        super();
    }

    public UnsupportedMessageTypeException(String message) {
        super(message);
    }

    public UnsupportedMessageTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
