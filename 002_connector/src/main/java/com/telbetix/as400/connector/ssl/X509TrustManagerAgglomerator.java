/*
 * Combines two X509 trust managers into one. Each check asks the first manager, and only if it
 * rejects the chain with a CertificateException does it ask the second, whose verdict then stands.
 * The accepted issuers are both managers' lists joined.
 */
package com.telbetix.as400.connector.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.net.ssl.X509TrustManager;

/**
 * A X509TrustManager that merges two trust managers: a chain trusted by either of them is trusted,
 * the accepted issuers are those of both.
 */
public class X509TrustManagerAgglomerator implements X509TrustManager {

    private final X509TrustManager first;
    private final X509TrustManager second;

    public X509TrustManagerAgglomerator(X509TrustManager first, X509TrustManager second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Only a CertificateException from the first manager falls through to the second; any runtime
     * exception it throws propagates unchanged.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            first.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            // The first manager's exception is dropped, so a chain both reject reports only the
            // second manager's reason.
            second.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            first.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            second.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The first manager's issuers come before the second's, and duplicates are kept.
        return Stream.concat(Arrays.stream(first.getAcceptedIssuers()), Arrays.stream(second.getAcceptedIssuers()))
                .toArray(X509Certificate[]::new);
    }
}
