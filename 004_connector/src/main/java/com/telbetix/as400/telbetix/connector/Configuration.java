/*
 * Supplies the server, credentials, environment, CCSID, SSL status, logger and pool size limits
 * used to open connections.
 */
package com.telbetix.as400.telbetix.connector;

import java.io.Serializable;

public interface Configuration extends Serializable {

	String getEnvironment();

	String getPassword();

	String getServerName();

	String getUserName();

	Logger getLogger();

	Integer getCCSID();

	SSLStatus getSslStatus();

	Integer getMinIdle();

	Integer getMaxIdle();

	Integer getMaxTotal();
}
