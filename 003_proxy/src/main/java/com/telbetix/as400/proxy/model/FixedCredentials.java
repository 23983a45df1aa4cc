/*
 * Holds the server, user and password that the pooled connections sign on with. validate rejects
 * the object when any of the three is null or whitespace only. toString masks the password so that
 * validate's exception message can show the other values.
 */
package com.telbetix.as400.proxy.model;

import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;

/**
 * The credentials of the AS400 user the proxy runs its own connections with.
 */
@ApplicationScoped
public class FixedCredentials implements Serializable {

	private static final long serialVersionUID = 1L;

	private String server;
	private String user;
	private String password;

	/**
	 * Throws IllegalStateException, e.g. for user "  ", which trim turns into an empty string; the
	 * message carries the masked toString.
	 */
	public void validate() {
		if (isBlank(server) || isBlank(user) || isBlank(password)) {
			throw new IllegalStateException("Credentials incomplete: " + this);
		}
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		return "{ server:\"" + server + "\", user:\"" + user + "\", password:\"***\" }";
	}

}
