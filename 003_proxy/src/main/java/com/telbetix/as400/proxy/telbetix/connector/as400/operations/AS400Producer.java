/*
 * Builds one CredentialsConnectionPool lazily from the injected credentials, SSL settings and pool
 * settings, and routes every public call through it. provide and close hand out and take back
 * pooled connections of the fixed user. provideForUser opens an unpooled connection to the same
 * server under another user. The pool is created on the first call of any method, not at
 * injection, so the injected configuration must be filled by then.
 */
package com.telbetix.as400.proxy.telbetix.connector.as400.operations;

import com.ibm.as400.access.AS400;
import com.telbetix.as400.connector.CredentialsConnectionPool;
import com.telbetix.as400.connector.conf.AS400ConnectionPoolConfiguration;
import com.telbetix.as400.proxy.conf.AS400ConnectionPoolConfig;
import com.telbetix.as400.proxy.conf.SSLConfig;
import com.telbetix.as400.proxy.model.FixedCredentials;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

/**
 * Hands out AS400 connections: pooled ones for the proxy's fixed credentials, unpooled ones for a user.
 */
@ApplicationScoped
public class AS400Producer {

	@Inject
	private FixedCredentials fixedCredentials;
	@Inject
	private SSLConfig sslConfig;
	@Inject
	private AS400ConnectionPoolConfig as400ConnectionPoolConfig;

	private CredentialsConnectionPool pool;

	public AS400 provide() {
		return getPool().provideConnection();
	}

	/**
	 * The server always comes from the fixed credentials; only the user and password differ.
	 */
	public AS400 provideForUser(String user, String password) {
		return getPool().provideUnpooledConnection(fixedCredentials.getServer(), user, password);
	}

	public void close(AS400 as400) {
		getPool().close(as400);
	}

	/**
	 * DataQueueReader reads the data queue timeout from this configuration; calling it also builds
	 * the pool if it does not exist yet.
	 */
	public AS400ConnectionPoolConfiguration getPoolConfiguration() {
		return getPool().getPoolConfiguration();
	}

	/**
	 * Synchronized so that concurrent first calls build a single pool; later calls still take the
	 * lock but only return the field.
	 */
	private synchronized CredentialsConnectionPool getPool() {
		if (pool == null) {
			AS400ConnectionPoolConfiguration configuration = new AS400ConnectionPoolConfiguration();
			// Only these four settings are copied; every other field, such as the data queue
			// timeout DataQueueReader reads, is left as the new configuration object has it.
			configuration.setAs400ConnectionPoolConnections(as400ConnectionPoolConfig.getConnectionsNumber());
			configuration.setAs400ConnectionPoolMaxConnections(as400ConnectionPoolConfig.getMaxConnections());
			configuration.setAs400ConnectionPoolMaxInactivity(as400ConnectionPoolConfig.getMaxInactivity());
			configuration.setAs400ConnectionPoolCleanupInterval(as400ConnectionPoolConfig.getCleanupInterval());
			pool = new CredentialsConnectionPool(fixedCredentials, sslConfig, configuration);
		}
		return pool;
	}

}
