package com.telbetix.as400.proxy.model;

/**
 * Raised when no response arrives from the AS400 data queue in time.
 */
public class TimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(message);
	}
}
