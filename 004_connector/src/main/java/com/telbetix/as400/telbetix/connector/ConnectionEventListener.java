/*
 * Lets a pool take back closed connections and drop failed ones.
 */
package com.telbetix.as400.telbetix.connector;

import java.util.EventListener;

public interface ConnectionEventListener extends EventListener {

	void connectionClosed(ConnectionEvent event);

	void connectionErrorOccurred(ConnectionEvent event);
}
