/*
 * Opens an unpooled connection in one step: it builds a connection handler from the given
 * settings, connects it and wraps it in a ConnectionImpl. The shorter overloads pass a null
 * environment and SSL_DISABLED.
 */
package com.telbetix.as400.telbetix.connector;

import com.telbetix.telbetix.connector.Connection;
import com.telbetix.telbetix.connector.TelbetixConnectionException;

public class ConnectionManager {
	
	public static Connection getConnection(String serverName, String userName, String password, Integer ccsid) throws TelbetixConnectionException {
		return getConnection(serverName, userName, password, null, ccsid);
	}
	
	public static Connection getConnection(String serverName, String userName, String password, String environment, Integer ccsid) throws TelbetixConnectionException {
		return getConnection(serverName, userName, password, environment, ccsid, SSLStatus.SSL_DISABLED);		// default is ssl disabled
	}
	
	public static Connection getConnection(String serverName, String userName, String password, String environment, Integer ccsid, SSLStatus sslStatus) throws TelbetixConnectionException {
		TelbetixConnectionHandler telbetixConnectionHandler = new TelbetixConnectionHandler();
		telbetixConnectionHandler.setServer(serverName);
		// The user name is stored upper-cased, so a null user name throws NullPointerException
		// here, before any connect attempt.
		telbetixConnectionHandler.setUser(userName.toUpperCase());
		telbetixConnectionHandler.setPassword(password);
		telbetixConnectionHandler.setEnv(environment);
		telbetixConnectionHandler.setCCSID(ccsid);
		telbetixConnectionHandler.setSslStatus(sslStatus);
		try {
			telbetixConnectionHandler.connect();	
		} catch (ConnectionException ex) {
			// Connect failures are rethrown as the connector's own exception, and no connection
			// object is created.
			throw new TelbetixConnectionException(ex);
		}
		ConnectionImpl connection = new ConnectionImpl();
		connection.setTelbetixConnectionHandler(telbetixConnectionHandler);
		return connection;
	}

}
