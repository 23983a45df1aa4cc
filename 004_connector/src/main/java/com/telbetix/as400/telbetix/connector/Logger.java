package com.telbetix.as400.telbetix.connector;

public interface Logger {
	
	/**
	 * Called twice per response read: before waiting, and again after duration and response are
	 * set.
	 */
	void log(Request request);

}
