package com.telbetix.as400.telbetix.connector;

import java.util.EventListener;

/**
 * <P>
 *  interface which registers to listen for <code>PreparedStatement</code> or
 * <code>Statement</code> events on a connection created by a
 * <code>DataSource</code> object that supports connection pooling.
 * 
 */
public interface StatementEventListener extends EventListener {

	/**
	 * The event <code>statementClosed</code> is sent to all registered
	 * <code>StatementEvent</code> listeners, prior to
	 * <code>PreparedStatement.close</code> or <code>Statement.close</code> being
	 * called on the statement which created the event.
	 * <P>
	 * The <code>StatementEvent</code> may be sent again by implementations of
	 * <code>Statement</code>, after they clean up their internal use of the
	 * statement.
	 * <P>
	 * <code>PooledConnection</code> implementations that implement connection
	 * pooling will prepare a statement for reuse upon receipt of the
	 * <code>statementClosed</code> event.
	 * <P>
	 * When an application explicitly closes a <code>PooledConnection</code>
	 * object, all <code>PreparedStatement</code> objects that are produced by
	 * this <code>PooledConnection</code> object will be closed, so calls to
	 * <code>statementCloses</code> will not occur in this case.
	 *
	 * @param event
	 *            the <code>StatementEventListener</code> object containing
	 *            information about a statement event.
	 */
	public void statementClosed(StatementEvent event);

	/**
	 * The event <code>statementErrorOccurred</code> is sent to all registered
	 * <code>StatementEvent</code> listeners, prior to any
	 * <code>TelbeTixException</code> being returned, indicating an error, from a
	 * <code>PreparedStatement</code> or a <code>Statement</code>. This is prior
	 * to the driver aborting the statement.
	 * <P>
	 * <code>PooledConnection</code> implementations that implement connection
	 * pooling will dispose a <code>PreparedStatement</code> without returning it
	 * to the pool upon receipt of the <code>statementErrorOccurred<code>event.
	 * <P>
	 * When an application explicitly closes a <code>PooledConnection</code>
	 * object, all <code>PreparedStatement</code> objects that are produced by
	 * this <code>PooledConnection</code> object will be closed, so calls to
	 * <code>statementCloses</code> will not occur in this case.
	 * <P>
	 * In addition, <code>TelbeTixException</code> objects that are implicitly closed
	 * or aborted will not result in a <code>statementErrorOccurred</code> event
	 * or any other event.
	 *
	 * @param event
	 *            the <code>StatementEventListener</code> object containing
	 *            information about a statement event.
	 */
	public void statementErrorOccurred(StatementEvent event);
}
