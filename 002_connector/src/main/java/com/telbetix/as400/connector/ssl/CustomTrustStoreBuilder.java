/*
 * Builds a KeyStore of X.509 certificates read from files in one directory, and can also save it
 * to disk. The setters store configuration and return the same builder for chaining, and build()
 * reads those fields, so every setter must come before it. With the self-signed flag false,
 * build() returns an empty, initialized store and ignores the other settings. Otherwise each file
 * is parsed, checked against the current time and added as a trusted entry, and bad files are
 * logged and skipped. The store is saved only when both a path and a non-empty password are set.
 */
package com.telbetix.as400.connector.ssl;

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
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomTrustStoreBuilder.class);

    private boolean selfSignedCertAllowed;
    private String certsPath;
    private String trustStoreFilepath;
    private String pwdTrustStore;

    private CustomTrustStoreBuilder() {
        // do nothing
    }

    public static CustomTrustStoreBuilder getInstance(){
        return new CustomTrustStoreBuilder();
    }

    /**
     * Define the flag self-signed allowed
     * @return builder
     */
    public CustomTrustStoreBuilder setSelfSignedCertAllowed(boolean selfSignedCertAllowed) {
        this.selfSignedCertAllowed = selfSignedCertAllowed;
        return this;
    }

    /**
     * Define directory with self-signed certificates
     * @return builder
     */
    public CustomTrustStoreBuilder setCertsPath(String certsPath) {
        this.certsPath = certsPath;
        return this;
    }

    /**
     * Define the file path where the trustStore will be saved
     * @return builder
     */
    public CustomTrustStoreBuilder setTrustStoreFilepath(String trustStoreFilepath) {
        this.trustStoreFilepath = trustStoreFilepath;
        return this;
    }

    /**
     * Define password to secure the content of the trustStore file
     * @return builder
     */
    public CustomTrustStoreBuilder setPwdTrustStore(String pwdTrustStore) {
        this.pwdTrustStore = pwdTrustStore;
        return this;
    }

    /**
     * Build the key store instance with defined configuration
     * @return built keyStore
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws IllegalStateException
     */
    public KeyStore build() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, IllegalStateException {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store; without this call setCertificateEntry
        // and size() throw KeyStoreException because the store is uninitialized.
        trustStore.load(null, null);

        if (selfSignedCertAllowed) {
            // The directory is required only in this branch; with the flag false a null path is
            // never read.
            if (certsPath == null) throw new IllegalStateException("If selfSigned allowed, must be define a self-signed certificate path");

            addCertificatesFromPath(trustStore);

            if (trustStoreFilepath != null && validPassword(pwdTrustStore)) {
                storeTrustStoreInFile(trustStore);
            }
        }

        return trustStore;
    }

    private void addCertificatesFromPath(KeyStore trustStore) {
        // A path to an existing regular file passes this check, but listFiles then returns null
        // and no certificate is added.
        if (!Files.exists(Paths.get(certsPath))) throw new IllegalStateException("Self signed certificate path do not exist: " + certsPath);

        File[] files = new File(certsPath).listFiles();
        if (files != null) {
            for (File file : files) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    X509Certificate cert = (X509Certificate) factory.generateCertificate(fis);

                    // Expired or not-yet-valid certificates throw here and never reach the store.
                    // For the alias, 'server.crt' gives 'server', 'a.b.pem' gives 'a.b', and a
                    // name with no dot is kept whole. A later file that maps to an alias already
                    // present replaces that entry.
                    cert.checkValidity();

                    // alias is the file name without its extension
                    trustStore.setCertificateEntry(file.getName().replaceFirst("[.][^.]+$", ""), cert);

                } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                    // This clause must come before the general one because both exceptions are
                    // subclasses of CertificateException; either way the loop moves on to the next
                    // file.
                    LOGGER.error("Certificate is not valid: " + file.getName());
                    LOGGER.error("", e);

                } catch (KeyStoreException | CertificateException | IOException e) {
                    // Files that cannot be opened or parsed as certificates are logged and skipped
                    // rather than failing the whole build.
                    LOGGER.error("Error to load certificate from: " + file.getName());
                    LOGGER.error("", e);
                }
            }
        }
    }

    private void storeTrustStoreInFile(KeyStore trustStore) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // An existing file is removed first and missing parent directories are created; a bare
        // file name has no parent.
        Files.deleteIfExists(Paths.get(trustStoreFilepath));
        if (Paths.get(trustStoreFilepath).getParent() != null && !Files.exists(Paths.get(trustStoreFilepath).getParent())) {
            Files.createDirectories(Paths.get(trustStoreFilepath).getParent());
        }

        try (FileOutputStream out = new FileOutputStream(Paths.get(trustStoreFilepath).toFile())) {
            trustStore.store(out, pwdTrustStore.toCharArray());
        }

    }

    private boolean validPassword(String pwd) {
        return pwd != null && !pwd.isEmpty();
    }
}
