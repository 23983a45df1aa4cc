/*
 * Builds an in-memory trust store from X.509 certificate files in one directory, optionally saving
 * it to disk. Callers get a fresh instance from getInstance, chain the setters, then call build.
 * Build always starts from an empty store of the platform default type. Only when self-signed
 * certificates are allowed does it add each file in certsPath that parses as a currently valid
 * certificate. It writes the store to a file only when a file path and a non-empty password are
 * both set.
 */
package com.telbetix.as400.proxy.telbetix.connector.as400.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomTrustStoreBuilder {

	private final static Logger LOGGER = LoggerFactory.getLogger(CustomTrustStoreBuilder.class);
	
    private boolean selfSignedCertAllowed;

	private String certsPath;

	private String trustStoreFilepath;

	private String pwdTrustStore;

	private CustomTrustStoreBuilder() {

	}

	public static CustomTrustStoreBuilder getInstance() {
		return new CustomTrustStoreBuilder();
	}

	public CustomTrustStoreBuilder setSelfSignedCertAllowed(boolean selfSignedCertAllowed) {
		this.selfSignedCertAllowed = selfSignedCertAllowed;
		return this;
	}

	public CustomTrustStoreBuilder setCertsPath(String certsPath) {
		this.certsPath = certsPath;
		return this;
	}

	public CustomTrustStoreBuilder setTrustStoreFilepath(String trustStoreFilepath) {
		this.trustStoreFilepath = trustStoreFilepath;
		return this;
	}

	public CustomTrustStoreBuilder setPwdTrustStore(String pwdTrustStore) {
		this.pwdTrustStore = pwdTrustStore;
		return this;
	}

	public KeyStore build()
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, IllegalStateException {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A KeyStore must be loaded before entries can be set; loading a null stream makes it an
		// empty store, which is what build returns when self-signed certificates are not allowed.
		trustStore.load(null, null);
		if (selfSignedCertAllowed) {
			// A missing certificate directory is a configuration error, whereas a missing file
			// path or password only skips persistence without an error.
			if (certsPath == null) {
				throw new IllegalStateException(
						"If selfSigned allowed, must be define a self-signed certificate path");
			}
			addCertificatesFromPath(trustStore);
			if (trustStoreFilepath != null && validPassword(pwdTrustStore)) {
				storeTrustStoreInFile(trustStore);
			}
		}
		return trustStore;
	}

	private void addCertificatesFromPath(KeyStore trustStore) {
		if (!Files.exists(Paths.get(certsPath))) {
			throw new IllegalStateException("Self signed certificate path do not exist: " + certsPath);
		}
		final File[] files = new File(certsPath).listFiles();
		// listFiles returns null when certsPath names a regular file rather than a directory, so
		// such a path adds nothing and raises no error.
		if (files != null) {
			// Adds the certificate found in passed directory
			for (final File file : files) {
				try (final FileInputStream fis = new FileInputStream(file)) {
					final CertificateFactory factory = CertificateFactory.getInstance("X.509");
					final X509Certificate cert = (X509Certificate) factory.generateCertificate(fis);
					cert.checkValidity();
					// The alias is the file name minus its extension, so "server.crt" becomes
					// "server"; a second file with the same base name, such as "server.pem",
					// replaces the earlier entry.
					trustStore.setCertificateEntry(com.google.common.io.Files.getNameWithoutExtension(file.getName()),
							cert);
				} catch (CertificateExpiredException | CertificateNotYetValidException e) {
					LOGGER.error("Certificate is not valid: " + file.getName());
					LOGGER.error("", e);
				} catch (KeyStoreException | CertificateException | IOException e) {
					LOGGER.error("Error to load certificate from: " + files.toString());
					LOGGER.error("", e);
				}
			}
		}
	}

	private void storeTrustStoreInFile(KeyStore trustStore)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// The old file is removed first, and missing parent directories are created, resolved
		// against the working directory when the path is relative.
		Files.deleteIfExists(Paths.get(trustStoreFilepath));
		if (!Files.exists(Paths.get(trustStoreFilepath).toAbsolutePath().getParent())) {
			Files.createDirectories(Paths.get(trustStoreFilepath).toAbsolutePath().getParent());
		}
		try (final FileOutputStream out = new FileOutputStream(Paths.get(trustStoreFilepath).toFile())) {
			// The password protects the integrity of the saved store and is needed to load it
			// again.
			trustStore.store(out, pwdTrustStore.toCharArray());
		}
	}

	private boolean validPassword(final String pwd) {
		return pwd != null && !pwd.isEmpty();
	}
	
}
