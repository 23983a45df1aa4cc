package com.telbetix.as400.telbetix.connector;

import com.telbetix.as400.telbetix.connector.pool.PooledConnection;
import com.telbetix.telbetix.connector.PreparedStatement;
import com.telbetix.telbetix.connector.TelbeTixException;
import com.telbetix.telbetix.connector.Statement;

import java.util.EventObject;

/**
 * <P>
 * The event object sent to instances of the <code>StatementEventListener</code>
 * interface when a <code>PreparedStatement</code> has been closed or an
 * exception is thrown.
 * 
 */

public class StatementEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * This may be null if not known.
	 */
	private final TelbeTixException ex;

	/**
	 * This may be null if not known.
	 */
	private final PreparedStatement statement;

	/**
	 * Constructs a <code>StatementEvent</code> object.
	 * 
	 * @param con
	 *            the <code>PooledConnection</code> object that is registered
	 *            with the <code>StatementEventListener</code> as a listener
	 * @param statement
	 *            the <code>PreparedStatement</code> object that is being
	 *            pooled. If set to <code>null</code>, the statement is unknown.
	 */
	public StatementEvent(PooledConnection con, PreparedStatement statement) {
		// The pooled connection becomes the event source; EventObject rejects a null source with
		// IllegalArgumentException, so con must never be null.
		super(con);
		this.statement = statement;
		// Close events carry no exception, so getTelbeTixException returns null for events built
		// here.
		this.ex = null;
	}

	/**
	 * Constructs a <code>StatementEvent</code> object.
	 * 
	 * @param con
	 *            the <code>PooledConnection</code> object that is registered
	 *            with the <code>StatementEventListener</code> as a listener.
	 * @param statement
	 *            the <code>PreparedStatement</code> object that is being
	 *            pooled. If set to <code>null</code>, the statement is unknown.
	 * @param ex
	 *            the <code>TelbeTixException</code> that will be sent to the
	 *            listener.
	 */
	public StatementEvent(PooledConnection con, PreparedStatement statement, TelbeTixException ex) {
		super(con);
		this.statement = statement;
		// Both statement and ex may be null; listeners must check each before use.
		this.ex = ex;
	}

	/**
	 * Returns the <code>TelbeTixException</code> that will be sent to the listener.
	 * 
	 * @return a <code>TelbeTixException</code> object
	 */
	public TelbeTixException getTelbeTixException() {
		return ex;
	}

	/**
	 * Returns the <code>PreparedStatement</code> that is being closed or is in
	 * error.
	 * 
	 * @return a <code>PreparedStatement</code> object
	 */
	public Statement getStatement() {
		return statement;
	}

}
