/*
 * Holds the SSL settings that AppConfig fills at startup and hands to the trust-store builder.
 * isActive reports the SSL switch. toString masks the password, so the logged configuration never
 * shows it, and it leaves out the self-signed flag.
 */
package com.telbetix.as400.proxy.conf;

import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class SSLConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean sslStatus;
	private boolean selfSignedAllowed;
	private String certificateFolderPath;
	private String trustStoreFilePath;
	private String trustStorePassword;

	public boolean isActive() {
		return sslStatus;
	}

	public void setSslStatus(boolean sslStatus) {
		this.sslStatus = sslStatus;
	}

	public boolean isSelfSignedAllowed() {
		return selfSignedAllowed;
	}

	public void setSelfSignedAllowed(boolean selfSignedAllowed) {
		this.selfSignedAllowed = selfSignedAllowed;
	}

	public String getCertificateFolderPath() {
		return certificateFolderPath;
	}

	public void setCertificateFolderPath(String certsFolderPath) {
		this.certificateFolderPath = certsFolderPath;
	}

	public String getTrustStoreFilePath() {
		return trustStoreFilePath;
	}

	public void setTrustStoreFilePath(String trustStoreFilePath) {
		this.trustStoreFilePath = trustStoreFilePath;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	/**
	 * Only the password is masked. The status and both paths are printed exactly as stored,
	 * including null when unset.
	 */
	@Override
	public String toString() {
		return "{ sslStatus:\"" + sslStatus + "\", certificateFolderPath:\"" + certificateFolderPath + "\", trustStoreFilePath:\"" + trustStoreFilePath+ "\", trustStorePassword:\"***\" }";
	}

}
