/*
 * Holds the HMAC secret and the token lifetime that TokenManager reads each time it signs or
 * verifies; one shared instance per application, filled through its setters.
 */
package com.telbetix.as400.proxy.conf;

import java.io.Serializable;
import java.time.Duration;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class TokenConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String secret;
	/**
	 * Must be set before any token is signed, since TokenManager.sign calls toMillis on it.
	 */
	private Duration duration;

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public Duration getDuration() {
		return duration;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

}
