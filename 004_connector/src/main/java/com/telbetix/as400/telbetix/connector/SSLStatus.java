/*
 * Two SSL settings, each tied to the text true or false.
 */
package com.telbetix.as400.telbetix.connector;

import java.util.Optional;
import java.util.stream.Stream;

public enum SSLStatus {
	
	SSL_ENABLED("true"),
	SSL_DISABLED("false");
	
	private String value;

	private SSLStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Matches that text ignoring case, so "TRUE" gives SSL_ENABLED; null or any other text gives
	 * an empty Optional.
	 */
	public static Optional<SSLStatus> ofValue(String value) {
		if(value == null) return Optional.empty();
		return Stream.of(SSLStatus.values()).filter(sslStatus -> sslStatus.getValue().equalsIgnoreCase(value)).findFirst();
	}

}
