/*
 * Checks that X509TrustManagerAgglomerator accepts a server chain that either of its two managers
 * accepts, still refuses one that neither accepts, and lists the accepted issuers of its first
 * manager before those of its second. The custom manager trusts only the self-signed certificate
 * from stubs/ibmi/certs, put into an in-memory keystore; the other is the JRE's default manager.
 */
package com.telbetix.as400.connector.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

class X509TrustManagerAgglomeratorTest {

	@Test
	void trustsWhatEitherTrustsAndAcceptsTheIssuersOfBoth() throws Exception {
		// the stand-in's self-signed certificate: trusted by the custom store only
		X509Certificate standIn = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Files.readAllBytes(Paths.get("../stubs/ibmi/certs/standin.pem"))));
		// load(null, null) initialises an empty keystore, which setCertificateEntry needs before
		// it can be called.
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null, null);
		store.setCertificateEntry("standin", standIn);
		X509TrustManager custom = CustomX509TrustManagerFactory.getTrustManagerFor(store);
		X509TrustManager jre = CustomX509TrustManagerFactory.getJreTrustManager();
		// The JRE's first accepted root serves as a chain the JRE itself trusts, with its own key
		// algorithm passed as the auth type.
		X509Certificate jreRoot = jre.getAcceptedIssuers()[0];

		// The JRE alone refuses the self-signed certificate, so the merged manager's acceptance
		// below can only come from the custom one.
		assertThrows(CertificateException.class, () -> jre.checkServerTrusted(new X509Certificate[] { standIn }, "RSA"));
		X509TrustManager merged = new X509TrustManagerAgglomerator(custom, jre);
		merged.checkServerTrusted(new X509Certificate[] { standIn }, "RSA");
		merged.checkServerTrusted(new X509Certificate[] { jreRoot }, jreRoot.getPublicKey().getAlgorithm());
		// Two managers that both refuse still refuse together, so the merged manager does not
		// accept everything.
		assertThrows(CertificateException.class, () -> new X509TrustManagerAgglomerator(jre, jre)
				.checkServerTrusted(new X509Certificate[] { standIn }, "RSA"));

		X509Certificate[] issuers = merged.getAcceptedIssuers();
		// The custom store's single certificate comes first and the JRE roots after it, and the
		// length check shows nothing is dropped or added: 1 plus every JRE issuer.
		assertArrayEquals(new X509Certificate[] { standIn, jreRoot }, new X509Certificate[] { issuers[0], issuers[1] });
		assertEquals(jre.getAcceptedIssuers().length + 1, issuers.length);
	}
}
