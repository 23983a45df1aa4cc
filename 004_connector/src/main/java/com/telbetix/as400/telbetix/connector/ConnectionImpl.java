/*
 * Wraps one connection handler and hands out statements bound to itself; statements reach the
 * server through the handler returned by getTelbetixConnectionHandler and number their requests
 * with createRequestId. The handler must be set before close, getMetaData or getUsername is
 * called, since each of them dereferences it.
 */
package com.telbetix.as400.telbetix.connector;

import com.telbetix.telbetix.connector.Connection;
import com.telbetix.telbetix.connector.PreparedStatement;
import com.telbetix.telbetix.connector.Statement;
import com.telbetix.telbetix.connector.fun.FUN;

import org.slf4j.LoggerFactory;

public class ConnectionImpl implements Connection {

	private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(ConnectionImpl.class.getName());

	private TelbetixConnectionHandler telbetixConnectionHandler;
	
	// Keeps track of connection closed status.
	private boolean isClosed;

	/**
	 * Starts at 0, so the first id handed out is 1.
	 */
	private long requestId;

	@Override
	public void close() {
		try {
			telbetixConnectionHandler.disconnect();
		} catch (ConnectionException e) {
			LOGGER.error(e.getMessage());
		}
		// The connection is marked closed even when disconnect fails, so a failed close is only
		// logged.
		isClosed = true;
	}

	@Override
	public Statement createStatement() {
		return new StatementImpl(this);
	}

	@Override
	public String getMetaData() {
		return getTelbetixConnectionHandler().getResponseFromChangeEnv();
	}

	public TelbetixConnectionHandler getTelbetixConnectionHandler() {
		return telbetixConnectionHandler;
	}

	@Override
	public String getUsername() {
		return getTelbetixConnectionHandler().getUser();
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.telbetix.telbetix.connector.Connection#prepareStatement(java.lang.String)
	 */
	@Override
	public PreparedStatement prepareStatement(String fun) {
		LOGGER.debug("Preparing statement for fun: {}", fun);
		return new PreparedStatementImpl(this, fun);
	}
	
	@Override
	public PreparedStatement prepareStatement(FUN f) {
		LOGGER.debug("Preparing statement for fun: {}", f);
		// The FUN object's string form becomes the statement text.
		return new PreparedStatementImpl(this, f.toString());
	}

	public void setTelbetixConnectionHandler(TelbetixConnectionHandler telbetixConnectionHandler) {
		this.telbetixConnectionHandler = telbetixConnectionHandler;
	}

	/**
	 * Pre-increments the counter, so successive calls return 1, 2, 3 and so on.
	 */
	public long createRequestId() {
		return ++requestId;
	}

}
