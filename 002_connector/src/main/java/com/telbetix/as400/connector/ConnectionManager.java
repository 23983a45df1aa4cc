/*
 * Fronts a shared pool of host connections for login, password change, command execution, ping and
 * logout. The constructor builds a CredentialsConnectionPool and one FunHandler over it, then sets
 * up a custom trust store through SSLManager when SSL is enabled. A failure in either step leaves
 * the constructor as a RuntimeException. Each session operation calls validate, logs, and then
 * delegates to the shared FunHandler or to a LoginHandler or ChangePasswordHandler built on it per
 * call, passing the server taken from the stored credentials.
 */
package com.telbetix.as400.connector;

import com.telbetix.as400.connector.conf.AS400ConnectionPoolConfiguration;
import com.telbetix.as400.connector.conf.Credentials;
import com.telbetix.as400.connector.conf.FunResponse;
import com.telbetix.as400.connector.conf.LoginResponse;
import com.telbetix.as400.connector.conf.SSLConfig;
import com.telbetix.as400.connector.operations.ChangePasswordHandler;
import com.telbetix.as400.connector.operations.FunHandler;
import com.telbetix.as400.connector.operations.LoginHandler;
import com.telbetix.as400.connector.ssl.SSLManager;

import java.security.KeyStoreException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionManager.class);
    private final Credentials credentials;
    private final SSLConfig sslConfig;
    private final FunHandler funHandler;
    private final CredentialsConnectionPool pool;

    public ConnectionManager(Credentials credentials, SSLConfig sslConfig, AS400ConnectionPoolConfiguration poolConfiguration) {

        this.credentials = credentials;
        this.sslConfig = sslConfig;
        try {

            // Pool creation and handler wiring share one try block, so any checked exception from
            // the pool constructor is rethrown unchecked and both final fields are assigned only
            // on success.
            this.pool = new CredentialsConnectionPool(credentials, sslConfig, poolConfiguration);
            this.funHandler = new FunHandler(this.pool);
            LOGGER.info("ConnectionManager initialized, useSSL: {}", sslConfig.isSslEnabled());

        } catch (Exception e) {

            throw new RuntimeException(e);

        }

        // The trust store is built only when SSL is enabled. A KeyStoreException is logged and
        // rethrown unchecked, so the constructor does not return a manager in that case.
        if (sslConfig.isSslEnabled()) {
            try {
                SSLManager.createCustomTrustStore(this.sslConfig);

            } catch (KeyStoreException e) {
                LOGGER.error("Error while initializing SSL Configuration", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Guard called first by login, changePassword, execFun, executePing and logout. It throws an
     * unchecked exception when the pool reference is null. The two count getters do not call it.
     */
    private void validate() {

        if (pool == null) {
            throw new RuntimeException("ConnectionManager not initialized");
        }
    }

    /**
     * Delegates with a null login session id.
     */
    public LoginResponse login(String user, String password, String env, Integer CCSID, String applicationUser) {

        return login(user, password, env, CCSID, applicationUser, null);
    }


    public LoginResponse login(String user, String password, String env, Integer CCSID, String applicationUser, String loginSessionId) {

        // When the application user equals the login user ignoring case, for example "ADMIN" and
        // "admin", it is replaced by an empty string before logging and delegation. A null
        // application user is passed on unchanged.
        if (applicationUser != null && applicationUser.equalsIgnoreCase(user)) {
            applicationUser = "";
        }

        validate();
        LOGGER.info("Login for Server: {}, User: {}, Env: {}, CCSID: {}, Application User: {}, SSL: {}, LoginSessionId: {}",
                credentials.getServer(), user, env, CCSID, applicationUser, sslConfig, loginSessionId);

        // A new LoginHandler is created per call, wrapping the manager's single FunHandler.
        LoginHandler loginHandler = new LoginHandler(this.funHandler);
        return loginHandler.login(credentials.getServer(), user, password, env, CCSID, applicationUser, loginSessionId);
    }

    public void changePassword(String user, String oldPassword, String newPassword) throws Exception {

        validate();

        LOGGER.info("Change password for User: {}", user);

        ChangePasswordHandler changePasswordHandler = new ChangePasswordHandler(this.funHandler);
        changePasswordHandler.changePassword(user, oldPassword, newPassword, credentials.getServer());

    }

    public FunResponse execFun(String sessionId, Integer CCSID, String fun, Integer timeout) {

        validate();

        LOGGER.info("Execute FUN {}", fun);
        // Logs the active and available connection counts at debug level before the command is
        // handed to the FunHandler.
        pool.logPoolStatus();
        return this.funHandler.invokeFun(fun, sessionId, CCSID, timeout);
    }

    public void executePing(String sessionId, Integer CCSID) {

        validate();

        LOGGER.debug("Execute ping on sessionId {}", sessionId);
        pool.logPoolStatus();
        this.funHandler.ping(sessionId, CCSID);
    }


    /**
     * The method returns true whenever disconnect returns normally. Any exception from disconnect
     * propagates to the caller instead of producing false.
     */
    public boolean logout(String sessionId, Integer CCSID) {

        validate();

        LOGGER.info("Logout for SessionID: {}", sessionId);
        boolean result = true;

        pool.logPoolStatus();

        this.funHandler.disconnect(sessionId, CCSID);
        LOGGER.info("Logout for SessionID {} successful", sessionId);

        return result;
    }

    /**
     * Reports the count for the pool's own server and user pair.
     */
    public int getAS400ActiveConnectionsCount() {

        return pool.getActiveConnectionCount();
    }

    public int getAS400AvailableConnectionCount() {

        return pool.getAvailableConnectionCount();
    }

    public Credentials getCredentials() {
        return credentials;
    }
}
