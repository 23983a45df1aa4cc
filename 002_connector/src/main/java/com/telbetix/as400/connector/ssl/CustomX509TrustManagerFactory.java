package com.telbetix.as400.connector.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A factory that create a TrustManagerFactory base a custom or jre trustStores. It wraps the default method of TrustManagerFactory
 * to get just a X509TrustManager.
 */
public class CustomX509TrustManagerFactory {

    /**
     * Only static methods; not meant to be instantiated.
     */
    private CustomX509TrustManagerFactory(){
        // do nothing
    }

    /**
     * Builds a X509TrustManager for a specific trustStore
     * @throws IllegalStateException If there's an error to build the trustManagerFactory
     * @param trustStore used for create the factory
     * @return the unique X509TrustManager from the factory
     */
    public static final X509TrustManager getTrustManagerFor(KeyStore trustStore) throws IllegalStateException {
        // Uses the platform default algorithm, which normally yields a single X.509 trust manager.
        TrustManager[] trustManagers = getTrustManagerFactory(trustStore, TrustManagerFactory.getDefaultAlgorithm()).getTrustManagers();

        return getX509Instance(trustManagers);
    }

    /**
     * Creates a X509TrustManager with jre trustStore
     * @throws IllegalStateException If there's an error to build trustManagerFactory
     * @return the unique X509TrustManager from the factory
     */
    public static final X509TrustManager getJreTrustManager() throws IllegalStateException {
        TrustManager[] trustManagers = jreTrustManagerFactory(TrustManagerFactory.getDefaultAlgorithm()).getTrustManagers();

        return getX509Instance(trustManagers);
    }

    private static final TrustManagerFactory jreTrustManagerFactory(String type) throws IllegalStateException {
        // Passing a null keystore makes the factory fall back to the JRE default trust store.
        return getTrustManagerFactory(null, type);
    }

    /**
     * It will create a trust manager factory for the given trust store, or for the JVM default one if it is null
     * @param trustStore The trust store, may be null
     * @param type The algorithm of the trust manager factory
     * @return the initialized trust manager factory
     * @throws IllegalStateException
     */
    private static final TrustManagerFactory getTrustManagerFactory(KeyStore trustStore, String type) throws IllegalStateException {
        TrustManagerFactory tmf;

        try {
            tmf = TrustManagerFactory.getInstance(type);
            tmf.init(trustStore);
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            // Checked failures are rethrown as IllegalStateException, so callers handle a single
            // unchecked type.
            throw new IllegalStateException("Error to create a JreTrustManager: " + trustStore, e);
        }

        return tmf;
    }

    private static X509TrustManager getX509Instance(TrustManager[] trustManagers) throws IllegalStateException {
        // Exactly one manager is required. Zero or several are rejected rather than picking one.
        if (trustManagers.length != 1) throw new IllegalStateException("TrustManager must be unique:" + Arrays.toString(trustManagers));

        TrustManager trustManager = trustManagers[0];

        // Any other TrustManager kind cannot validate X.509 chains for TLS.
        if (trustManager instanceof X509TrustManager) {
            return (X509TrustManager) trustManager;
        }

        throw new IllegalStateException("Required a X509TrustManager! The trustManager: " + trustManager + " isn't a X509TrustManager");
    }
}
