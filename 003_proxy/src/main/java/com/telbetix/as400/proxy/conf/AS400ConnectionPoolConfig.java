package com.telbetix.as400.proxy.conf;

import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;

/**
 * Holder filled once by AppConfig at startup from the AS400_POOL_* settings. No range checks are
 * applied here, so zero or negative values are kept as given.
 */
@ApplicationScoped
public class AS400ConnectionPoolConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	// Initial number of system objects
	private int connectionsNumber;
	// Maximum allowable system-object pool size.
	private int maxConnections;
	// Maximum time that system objects can be inactive
	private int maxInactivity;
	// Time interval between pool cleanups
	private int cleanupInterval;

	public int getConnectionsNumber() {
		return connectionsNumber;
	}

	public void setConnectionsNumber(int connectionsNumber) {
		this.connectionsNumber = connectionsNumber;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public int getMaxInactivity() {
		return maxInactivity;
	}

	public void setMaxInactivity(int maxInactivity) {
		this.maxInactivity = maxInactivity;
	}

	public int getCleanupInterval() {
		return cleanupInterval;
	}

	public void setCleanupInterval(int cleanupInterval) {
		this.cleanupInterval = cleanupInterval;
	}

}
