/*
 * Deferred result of a command. It stores the command, session, CCSID, timeout and handler, and
 * runs the command only when write is called, either directly or through Streamable's helpers. The
 * command itself is mutable through setFun until then.
 */
package com.telbetix.as400.connector.conf;

import com.telbetix.as400.connector.operations.FunHandler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FunResponse extends Streamable {
	
	private FunHandler funHandler;
	private String sessionId;
	private Integer CCSID;
	private Integer timeout;
	private String fun;

	public FunResponse(String fun, String sessionId, Integer CCSID, FunHandler funHandler, Integer timeout) {
		this.fun = fun;
		this.sessionId = sessionId;
		this.CCSID = CCSID;
		this.timeout = timeout;
		this.funHandler = funHandler;
	}

	public String getSessionId() {
		return sessionId;
	}

	public FunHandler getFunHandler() {
		return funHandler;
	}

	public Integer getCCSID() {
		return CCSID;
	}

	public String getFun() {
		return this.fun;
	}
	
	public void setFun(String fun) {
		this.fun = fun;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		// A command equal to "PING" ignoring case only pings the session and writes nothing to os.
		// Every other command streams the handler's output as UTF-8.
		if ("PING".equalsIgnoreCase(getFun())) {
			this.getFunHandler().ping(this.getSessionId(), this.getCCSID());
		} else {
			// Closing the writer at the end of the try block flushes the buffer and also closes
			// os.
			try (Writer writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8.name()))) {
				this.getFunHandler().executeFun(getFun(), writer, this.getSessionId(), this.getCCSID(), this.getTimeout());
			}
		}
	}
}
