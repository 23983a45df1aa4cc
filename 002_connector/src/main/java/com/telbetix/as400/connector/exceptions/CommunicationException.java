package com.telbetix.as400.connector.exceptions;

/**
 * Raised when a call to the AS400 (sign-on, program call, data queue) fails.
 */
public class CommunicationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(Throwable cause) {
        super(cause);
    }
}
