/*
 * Result of a login whose environment change runs lazily when write is called, with the handler's
 * output streamed as UTF-8. A set userIngress takes precedence over the environment name.
 */
package com.telbetix.as400.connector.conf;

import com.telbetix.as400.proxy.telbetix.connector.as400.operations.FunHandler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class LoginResponse extends Streamable {

	private Integer userIngress;
	private String environment;
	private String sessionId;
	private Integer CCSID;
	private FunHandler funHandler;

	/**
	 * Leaves every field null. funHandler can be supplied only through setFunHandler, and it must
	 * be set before write, which calls it directly.
	 */
	public LoginResponse() {
	}

	public LoginResponse(String environment, Integer userIngress, Integer CCSID) {
		this.environment = environment;
		this.userIngress = userIngress;
		this.CCSID = CCSID;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Integer getUserIngress() {
		return userIngress;
	}

	public void setUserIngress(Integer userIngress) {
		this.userIngress = userIngress;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public Integer getCCSID() {
		return CCSID;
	}

	public void setCCSID(Integer CCSID) {
		this.CCSID = CCSID;
	}

	public FunHandler getFunHandler() {
		return funHandler;
	}

	public void setFunHandler(FunHandler funHandler) {
		this.funHandler = funHandler;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8.name()))) {
			// A numeric ingress is formatted to at least four zero-padded digits: 7 becomes
			// "0007", and 12345 stays "12345".
			if (this.getUserIngress() != null) {
				this.getFunHandler().changeEnvironment(String.format("%04d", this.getUserIngress()), writer,
						this.getSessionId(), this.getCCSID());
			} else {
				// Used only when userIngress is null. The environment string is passed as it is.
				this.getFunHandler().changeEnvironment(this.getEnvironment(), writer, this.getSessionId(),
						this.getCCSID());
			}
		}
	}

}
