package com.telbetix.as400.connector.exceptions;

/**
 * Raised when the AS400 refuses the credentials.
 */
public class AuthorizationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthorizationException(Throwable cause) {
        super(cause);
    }
}
