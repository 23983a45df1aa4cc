/*
 * Holds one AS400ConnectionPool tied to a single server, user and password, hands out pooled
 * connections and takes them back. The constructor validates the credentials and then builds and
 * pre-fills the pool, so a bad configuration fails at construction as an unchecked exception.
 * provideConnection picks a secure or plain pooled connection and callers hand it back through
 * close. provideUnpooledConnection instead builds a standalone connection for any credentials and
 * checks sign-on before returning it.
 */
package com.telbetix.as400.connector.utils;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400ConnectionPool;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.SecureAS400;
import com.telbetix.as400.connector.ConnectionManager;
import com.telbetix.as400.connector.conf.Credentials;
import com.telbetix.as400.connector.exceptions.AuthorizationException;
import com.telbetix.as400.connector.exceptions.CommunicationException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection pool for a server that handles just one single credentials
 *
 */
public class CredentialsConnectionPool {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(CredentialsConnectionPool.class);

    private Credentials credentials;
    private AS400ConnectionPool pool;
    /**
     * Defaults to false and is only read when a connection is requested; the constructor has
     * already filled the pool before this can be set.
     */
    private boolean useSSL;

    public CredentialsConnectionPool(Credentials credentials) {
        this.credentials = credentials;
        init();
    }


    public void logPoolStatus() {
        if (pool != null) {
            // Counts are looked up by the same server and user pair that fill and the getters use
            // as the pool key.
            LOGGER.info("Active connections: " + getPool().getActiveConnectionCount(getCredentials().getServer(), getCredentials().getUser()));
            LOGGER.info("Availables connections: " + getPool().getAvailableConnectionCount(getCredentials().getServer(), getCredentials().getUser()));
        }
    }

    private void init() {
        // Creiamo il pool validando i campi di configurazione
        try {
            // Validation runs before the pool exists, so invalid credentials never create one;
            // every exception in this block, checked or not, is rethrown wrapped in
            // RuntimeException.
            getCredentials().validate();

            this.pool = new AS400ConnectionPool();

            // Pre-fill the pool with 4 connections to the data queue service
            this.getPool().fill(getCredentials().getServer(), getCredentials().getUser(), getCredentials().getPassword(), AS400.DATAQUEUE, 4);

            // At most 32 connections; idle ones are eligible for removal after 120000 ms (2
            // minutes), checked by a cleanup every 60000 ms.
            this.getPool().setMaxConnections(32);
            this.getPool().setMaxInactivity(2 * 60 * 1000);
            this.getPool().setCleanupInterval(60 * 1000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public AS400ConnectionPool getPool() {
        return pool;
    }

    public AS400 provideUnpooledConnection(final String server, final String user, final String password) {

        AS400 as400;
        // Both conditions are needed: a global SSL config and this pool's flag; if either is
        // missing a plain connection is built.
        if (ConnectionManager.getSslConfig() != null && isUseSSL()) {
            as400 = new SecureAS400(server, user, password);
        } else {
            as400 = new AS400(server, user, password);
        }

        try {
            // Contacts the server, so wrong credentials fail here as AuthorizationException
            // instead of on first use; I/O errors become RuntimeException.
            as400.validateSignon();
        } catch (AS400SecurityException e) {
            throw new AuthorizationException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return as400;
    }

    public AS400 provideConnection() {
        AS400 as400;
        if (ConnectionManager.getSslConfig() != null && isUseSSL()) {
            as400 = retrieveSecureAS400();
        } else {
            as400 = retrieveAS400();
        }
        return as400;
    }

    private AS400 retrieveSecureAS400() {
        try {
            return this.getPool().getSecureConnection(getCredentials().getServer(), getCredentials().getUser(), getCredentials().getPassword());
        } catch (Exception e) {
            LOGGER.error("Error getting as400 connection with server {} and user {}", getCredentials().getServer(), getCredentials().getUser(), e);
            // Only the cause is inspected: a security cause maps to AuthorizationException,
            // anything else to CommunicationException wrapping the original exception.
            Throwable cause = e.getCause();
            if (cause instanceof AS400SecurityException) {
                throw new AuthorizationException(cause);
            } else {
                throw new CommunicationException(e);
            }
        }
    }

    private AS400 retrieveAS400() {
        try {
            return this.getPool().getConnection(getCredentials().getServer(), getCredentials().getUser(), getCredentials().getPassword());
        } catch (Exception e) {
            LOGGER.error("Error getting as400 connection with server {} and user {}", getCredentials().getServer(), getCredentials().getUser(), e);
            Throwable cause = e.getCause();
            if (cause instanceof AS400SecurityException) {
                throw new AuthorizationException(cause);
            } else {
                throw new CommunicationException(e);
            }
        }
    }

    /**
     * Hands the connection back to the pool instead of disconnecting it; null is ignored and
     * failures are only logged, so this never throws.
     */
    public void close(AS400 as400) {
        if (as400 != null) {
            try {
                this.getPool().returnConnectionToPool(as400);
            } catch (Exception exc) {
                LOGGER.error("Error closing connection with as400: {}", as400, exc);
            }
        }
    }


    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

}
