/*
 * Carries, for one HTTP request, the session id and CCSID that AuthenticationFilter copies from
 * the access token; CCSID stays null when the token has none.
 */
package com.telbetix.as400.proxy.model;

import java.io.Serializable;

import javax.enterprise.context.RequestScoped;

/**
 * The Sme.UP session and client CCSID of the current request.
 */
@RequestScoped
public class TelbetixSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sessionId;
	private Integer CCSID;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Integer getCCSID() {
		return CCSID;
	}

	public void setCCSID(Integer CCSID) {
		this.CCSID = CCSID;
	}

}
