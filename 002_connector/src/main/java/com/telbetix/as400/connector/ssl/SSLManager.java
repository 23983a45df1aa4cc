/*
 * Installs a JVM-wide default SSLContext with a single trust manager. That manager is the JRE
 * default unless the built trust store holds entries, in which case a manager for that store is
 * combined with the JRE one. Errors while building the store are logged, not thrown, so the JRE
 * trust manager alone is then installed.
 */
package com.telbetix.as400.connector.ssl;

import com.telbetix.as400.proxy.conf.SSLConfig;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSLManager class is tasked with configuring a custom trust store leveraging conditions outlined
 * in the SSLConfig object.
 */
public class SSLManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLManager.class);

    /**
     * It will create a custom trustStore depending on the parameters send.
     */
    public static void createCustomTrustStore(SSLConfig sslConfig) throws KeyStoreException, IllegalStateException {
        // Fetched before the build so a trust manager is ready to install even if the build fails;
        // its IllegalStateException is not caught and leaves the default context unchanged.
        X509TrustManager defaultTrustManager = CustomX509TrustManagerFactory.getJreTrustManager();
        KeyStore trustStore = null;

        try {
            trustStore = CustomTrustStoreBuilder.getInstance()
                    .setSelfSignedCertAllowed(sslConfig.isSelfSignedAllowed())
                    .setCertsPath(sslConfig.getCertificateFolderPath())
                    .setTrustStoreFilepath(sslConfig.getTrustStoreFilePath())
                    .setPwdTrustStore(sslConfig.getTrustStorePassword())
                    .build();
        } catch (IllegalStateException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            LOGGER.error("Error to initialize SSL Configuration", e);
        }

        // An empty store, from a disabled flag or no loadable files, is not wrapped.
        if (trustStore != null && trustStore.size() != 0) {
            //Build a new trustManager with custom trustStore
            X509TrustManager manager = CustomX509TrustManagerFactory.getTrustManagerFor(trustStore);
            //Merge default trustManager with custom trustManager.
            defaultTrustManager = new X509TrustManagerAgglomerator(manager, defaultTrustManager);
        }

        try {
            setSystemTrustManager(defaultTrustManager);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            LOGGER.error("Error to initialize SSLContext", e);
        }
    }

    private static void setSystemTrustManager(X509TrustManager mergedTrustManager) throws NoSuchAlgorithmException, KeyManagementException {
        LOGGER.info("Setting a SSLContext to use TLS protocol");
        SSLContext sslContext = SSLContext.getInstance("TLS");

        // No key managers are supplied; only the trust side is customized.
        sslContext.init(null, new TrustManager[]{mergedTrustManager}, new SecureRandom());
        // Replaces the process default, so later SSLContext.getDefault() callers get this context.
        SSLContext.setDefault(sslContext);
    }
}
