/*
 * Event whose source is the pooled connection it concerns, optionally carrying the exception
 * behind an error notification; listeners cast the source back to that pooled connection.
 */
package com.telbetix.as400.telbetix.connector;

import com.telbetix.as400.telbetix.connector.pool.PooledConnection;
import com.telbetix.telbetix.connector.TelbeTixException;

import java.util.EventObject;

public class ConnectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private TelbeTixException ex;

	public ConnectionEvent(PooledConnection con, TelbeTixException ex) {
		super(con);

		this.ex = ex;
	}

	public ConnectionEvent(PooledConnection con) {
		super(con);
	}

	public TelbeTixException getTelbeTixException() {

		return ex;
	}
}
