/*
 * Wraps an AS400ConnectionPool filled for one fixed server and user, handing out pooled
 * connections and taking them back. The constructor validates the credentials, pre-opens the
 * configured number of data-queue connections, and then applies the size, inactivity and cleanup
 * limits. Any failure there becomes a RuntimeException. provideConnection chooses a secure or
 * plain pooled connection depending on sslConfig, and close returns it to the pool.
 * provideUnpooledConnection instead opens a standalone connection for caller-supplied credentials.
 */
package com.telbetix.as400.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400ConnectionPool;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.SecureAS400;
import com.telbetix.as400.connector.conf.AS400ConnectionPoolConfiguration;
import com.telbetix.as400.connector.exceptions.AuthorizationException;
import com.telbetix.as400.connector.exceptions.CommunicationException;
import com.telbetix.as400.proxy.conf.SSLConfig;
import com.telbetix.as400.proxy.model.FixedCredentials;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialsConnectionPool {

    private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsConnectionPool.class);
    private final FixedCredentials credentials;
    private final SSLConfig sslConfig;
    private final AS400ConnectionPoolConfiguration poolConfiguration;
    private final AS400ConnectionPool pool;

    public CredentialsConnectionPool(FixedCredentials credentials, SSLConfig sslConfig, AS400ConnectionPoolConfiguration poolConfiguration) {

        this.credentials = credentials;
        this.sslConfig = sslConfig;
        this.poolConfiguration = poolConfiguration;

        try {

            // Runs before the pool is created, so if it throws, no connection is opened.
            credentials.validate();

            pool = new AS400ConnectionPool();
            // Opens getAs400ConnectionPoolConnections connections up front (4 with the default
            // configuration) to the data queue service, passing the password as a char array.
            pool.fill(credentials.getServer(), credentials.getUser(), credentials.getPassword().toCharArray(), AS400.DATAQUEUE, poolConfiguration.getAs400ConnectionPoolConnections());
            // The maximum (32 by default) is applied after the initial fill.
            pool.setMaxConnections(poolConfiguration.getAs400ConnectionPoolMaxConnections());
            // Milliseconds after which an unused connection can be closed
            pool.setMaxInactivity(poolConfiguration.getAs400ConnectionPoolMaxInactivity());
            // Milliseconds between checking to see if connections in the pool should be cleaned up
            // (that is, closed and removed from the pool)
            pool.setCleanupInterval(poolConfiguration.getAs400ConnectionPoolCleanupInterval());

        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }

    public void logPoolStatus() {

        if (pool != null) {

            LOGGER.debug("Active connections: {}", getActiveConnectionCount());
            LOGGER.debug("Available connections: {} ", getAvailableConnectionCount());
        }
    }

    /**
     * Counts connections currently in use for this server and user, or returns 0 when the pool
     * reference is null.
     */
    public int getActiveConnectionCount() {

        return (pool != null) ? pool.getActiveConnectionCount(credentials.getServer(), credentials.getUser()) : 0;
    }

    /**
     * Counts idle pooled connections for this server and user, or returns 0 when the pool
     * reference is null.
     */
    public int getAvailableConnectionCount() {

        return (pool != null) ? pool.getAvailableConnectionCount(credentials.getServer(), credentials.getUser()) : 0;
    }

    /**
     * Opens a connection outside the pool for the given credentials, using SecureAS400 when SSL is
     * active. It checks sign-on immediately, so bad credentials fail here. An
     * AS400SecurityException becomes AuthorizationException and an IOException becomes
     * RuntimeException. The connection is created directly rather than taken from the pool, so the
     * caller is responsible for it.
     */
    public AS400 provideUnpooledConnection(String server, String user, String password) {

        // A null sslConfig is treated the same as an inactive one.
        AS400 connection = (sslConfig != null && sslConfig.isActive()) ?
                new SecureAS400(server, user, password.toCharArray()) : new AS400(server, user, password.toCharArray());

        try {
            connection.validateSignon();
        } catch (AS400SecurityException e) {

            throw new AuthorizationException(e);
        } catch (IOException e) {

            throw new RuntimeException(e);
        }

        return connection;
    }

    public AS400 provideConnection() {

        // Chooses between the secure and plain retrieval paths using the same SSL test as
        // provideUnpooledConnection.
        return (sslConfig != null && sslConfig.isActive()) ? retrieveSecureAS400() : retrieveAS400();
    }

    private AS400 retrieveSecureAS400() {

        try {

            return pool.getSecureConnection(credentials.getServer(),
                                            credentials.getUser(),
                                            credentials.getPassword().toCharArray());

        } catch (Exception e) {

            LOGGER.error("Error getting as400 connection with server {} and user {}", credentials.getServer(), credentials.getUser(), e);
            // The mapping looks only at the exception's direct cause. When that cause is an
            // AS400SecurityException, the cause itself is wrapped in AuthorizationException. Any
            // other exception is wrapped whole in CommunicationException.
            Throwable cause = e.getCause();

            if (cause instanceof AS400SecurityException) {
                throw new AuthorizationException(cause);
            } else {
                throw new CommunicationException(e);
            }
        }
    }

    /**
     * Same error mapping as retrieveSecureAS400, but it requests a plain connection from the pool.
     */
    private AS400 retrieveAS400() {

        try {

            return pool.getConnection(credentials.getServer(),
                                      credentials.getUser(),
                                      credentials.getPassword().toCharArray());

        } catch (Exception e) {

            LOGGER.error("Error getting as400 connection with server {} and user {}", credentials.getServer(), credentials.getUser(), e);
            Throwable cause = e.getCause();

            if (cause instanceof AS400SecurityException) {
                throw new AuthorizationException(cause);
            } else {
                throw new CommunicationException(e);
            }
        }
    }

    /**
     * Hands the connection back to the pool instead of disconnecting it. Null is ignored, and any
     * failure is logged and swallowed, so this never throws.
     */
    public void close(AS400 as400) {

        if (as400 != null) {
            try {
                pool.returnConnectionToPool(as400);

            } catch (Exception exc) {
                LOGGER.error("Error closing connection with as400: {}", as400, exc);
            }
        }
    }

    public AS400ConnectionPoolConfiguration getPoolConfiguration() {

        return poolConfiguration;
    }
}
