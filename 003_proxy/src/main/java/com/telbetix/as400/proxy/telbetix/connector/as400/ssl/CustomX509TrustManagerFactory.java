/*
 * Returns the one X509TrustManager produced by a TrustManagerFactory of the platform default
 * algorithm. That factory is backed either by a given key store or, when passed null, by the JRE's
 * default trust material. Both public methods go through getTrustManagerFactory and then
 * getX509Instance. Checked exceptions and unexpected results surface as IllegalStateException.
 */
package com.telbetix.as400.proxy.telbetix.connector.as400.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.enterprise.context.ApplicationScoped;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@ApplicationScoped
public class CustomX509TrustManagerFactory {

	private CustomX509TrustManagerFactory() {
		
	}

	public final static X509TrustManager getTrustManagerFor(KeyStore trustStore) throws IllegalStateException {
		final TrustManager[] trustManagers = getTrustManagerFactory(trustStore, TrustManagerFactory.getDefaultAlgorithm()).getTrustManagers();
		return getX509Instance(trustManagers);
	}

	public final static X509TrustManager getJreTrustManager() throws IllegalStateException {
		final TrustManager[] trustManagers = jreTrustManagerFactory(
				TrustManagerFactory.getDefaultAlgorithm()).getTrustManagers();
		return getX509Instance(trustManagers);
	}

	private final static TrustManagerFactory jreTrustManagerFactory(String type) throws IllegalStateException {
		return getTrustManagerFactory(null, type);
	}

	/**
	 * Initialising with a null key store makes the factory use the JRE default trust store, which
	 * is how jreTrustManagerFactory works.
	 */
	private final static TrustManagerFactory getTrustManagerFactory(KeyStore trustStore, String type) throws IllegalStateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(type);
			tmf.init(trustStore);
			return tmf;
		} catch (KeyStoreException | NoSuchAlgorithmException e) {
			throw new IllegalStateException("Error to create a JreTrustManager: " + trustStore, e);
		} 
	}

	private static X509TrustManager getX509Instance(final TrustManager[] trustManagers) throws IllegalStateException {
		// Zero or several managers are rejected rather than choosing one, and a single manager of
		// another type is rejected below.
		if (trustManagers.length != 1) {
			 throw new IllegalStateException("TrustManager must be unique:" + Arrays.toString(trustManagers));
		}
		final TrustManager trustManager = trustManagers[0];
		if (trustManager instanceof X509TrustManager) {
			return (X509TrustManager) trustManager;
		} else {
			throw new IllegalStateException(
					"Required a X509TrustManager! The trustManager: " + trustManager + " isn't a X509TrustManager");
		}
	}

}
