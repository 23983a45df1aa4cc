/*
 * Checks that a connection still answers by running a fixed fun on a separate thread and counting
 * any reply that starts with an XML declaration as success; the pool factory calls it from
 * validateObject.
 */
package com.telbetix.as400.telbetix.connector;

import com.telbetix.telbetix.connector.Connection;
import com.telbetix.telbetix.connector.PreparedStatement;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

public class ConnectionValidator implements Predicate<Connection> {
	
	/**
	 * Fun executed to check that the connection answers
	 */
	private static final String DUMMY_FUN = "F(EXB;B£SER_01;XXX.YYY.TI)";
	
	/*
	 * (non-Javadoc)
	 * @see java.util.function.Predicate#test(java.lang.Object)
	 */
	@Override
	public boolean test(Connection connection) {
		
		boolean valid = false;
		
		FutureTask<Boolean> theTask = null;
		try {
			theTask = new FutureTask<Boolean>(
				    () ->
				    {
						Boolean validConnection = Boolean.FALSE;
						PreparedStatement preparedStatement = connection.prepareStatement(DUMMY_FUN);
						String result = null;
						try {
							result = preparedStatement.executeToXMLString();
							// A null result throws here and is caught below, so it counts as
							// invalid.
							validConnection = result.startsWith("<?xml");
						} catch (Exception e1) {
							e1.printStackTrace();
						} 
						return validConnection;
				    });

			// a new thread to execute the query and check the connectivity
			new Thread(theTask).start();
			// Waits at most 2 * 20 s = 40000 ms; a timeout, interruption or task failure leaves
			// valid false.
			valid = theTask.get(TimeUnit.SECONDS.toMillis(2 * 20), TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return valid;

	}

}
