/*
 * Reads the proxy's settings from MicroProfile Config when the bean is constructed and copies them
 * into the injected holder beans for credentials, token, AS400 pool and SSL. Each key is looked up
 * first under a prefix built from the web context path and then under its bare name, so
 * deployments with different context paths can share one environment. Once the settings are loaded
 * it prepares the per-context etc directory, filling it from the bundled conf.zip when the
 * directory is empty. The etc and var root getters are also called by the logging initializer.
 */
package com.telbetix.as400.proxy.conf;

import com.telbetix.as400.proxy.model.FixedCredentials;
import com.telbetix.as400.connector.ssl.SSLManager;
import com.telbetix.as400.proxy.utils.ZipUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.eclipse.microprofile.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class AppConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(AppConfig.class);
	public static final String APP_NAME = "as400-proxy";

	public static final String USER = "USER";
	public static final String PASSWORD = "PASSWORD";
	public static final String SERVER = "SERVER";
	public static final String SECRET = "SECRET";

	public static final String ETC_ROOT = "ETC_ROOT";
	public static final String VAR_ROOT = "VAR_ROOT";

	public static final String TOKEN_DURATION = "TOKEN_DURATION";

	// AS400 connections pool properties
	public static final String AS400_POOL_CONNECTIONS_NUMBER = "AS400_POOL_CONNECTIONS_NUMBER";
	public static final String AS400_POOL_MAX_CONNECTIONS = "AS400_POOL_MAX_CONNECTIONS";
	public static final String AS400_POOL_MAX_INACTIVITY = "AS400_POOL_MAX_INACTIVITY";
	public static final String AS400_POOL_CLEANUP_INTERVAL = "AS400_POOL_CLEANUP_INTERVAL";

	// SSL properties
	public static final String SSL_CONN = "SSL_CONNECTION";
	public static final String SSL_SELF_SIGNED_ALLOWED = "SSL_SELF_SIGNED_ALLOWED";
	public static final String SSL_CERTS_FOLDER_PATH = "SSL_CERTS_FOLDER_PATH";
	public static final String SSL_TRUSTSTORE_FILEPATH = "SSL_TRUSTSTORE_FILEPATH";
	public static final String SSL_TRUSTSTORE_PASSW = "SSL_TRUSTSTORE_PASSW";
	
	
	private static final String DEFAULT_SSL_CERTS_FOLDER_PATH = System.getProperty("user.home") + "/etc/as400-proxy/security/certs/";
	private static final String DEFAULT_SSL_TRUSTSTORE_FILEPATH = System.getProperty("user.home") + "/etc/as400-proxy/security/customTrustStore.jks";
	private static final String DEFAULT_SSL_TRUSTSTORE_PASSW = "telbetix-as400";

	public static final String ETC = "/etc";
	public static final String VAR = "/var";

	@Inject
	private FixedCredentials fixedCredentials;
	@Inject
	@ContextPath
	private Path contextPath;
	@Inject
	private TokenConfig tokenConfig;
	@Inject
	private AS400ConnectionPoolConfig as400ConnectionPoolConfig;
	@Inject
	private Config config;
	@Inject
	private SSLConfig sslConfig;

	/**
	 * Runs once after injection. A required key that is absent makes Config.getValue throw, which
	 * aborts construction of this bean. The context path must already be produced, because every
	 * lookup and the etc root depend on it.
	 */
	@PostConstruct
	public void init() {
		configureCredentials();
		configureToken();
		configureAS400ConnectionPool();
		configureSSL();
		initializeEtc();
	}
	
	private void configureCredentials() {
		// Load and set credential configurations
		fixedCredentials.setServer(getServer());
		fixedCredentials.setUser(getUser());
		fixedCredentials.setPassword(getPassword());
		LOGGER.info("Credentials found: " + fixedCredentials);
	}

	private void configureToken() {
		// Load and set token configurations
		tokenConfig.setSecret(getOptionalValue(SECRET, String.class).orElse(UUID.randomUUID().toString()));
		// TOKEN_DURATION is required and read as whole minutes, so 30 gives
		// Duration.ofMinutes(30).
		tokenConfig.setDuration(Duration.ofMinutes(getValue(TOKEN_DURATION, Integer.class)));
	}

	private void configureAS400ConnectionPool() {
		// Load and set AS400 connections pool configurations
		as400ConnectionPoolConfig.setConnectionsNumber(getValue(AS400_POOL_CONNECTIONS_NUMBER, Integer.class));
		as400ConnectionPoolConfig.setMaxConnections(getValue(AS400_POOL_MAX_CONNECTIONS, Integer.class));
		as400ConnectionPoolConfig.setMaxInactivity(getValue(AS400_POOL_MAX_INACTIVITY, Integer.class));
		as400ConnectionPoolConfig.setCleanupInterval(getValue(AS400_POOL_CLEANUP_INTERVAL, Integer.class));
	}

	private void configureSSL() {
		// SSL stays off, and self-signed certificates are refused, unless they are explicitly
		// enabled.
		sslConfig.setSslStatus(getOptionalValue(SSL_CONN, Boolean.class).orElse(false));
		sslConfig.setSelfSignedAllowed(getOptionalValue(SSL_SELF_SIGNED_ALLOWED, Boolean.class).orElse(false));
		sslConfig.setCertificateFolderPath(getOptionalValue(SSL_CERTS_FOLDER_PATH, String.class).orElse(DEFAULT_SSL_CERTS_FOLDER_PATH));
		sslConfig.setTrustStoreFilePath(getOptionalValue(SSL_TRUSTSTORE_FILEPATH, String.class).orElse(DEFAULT_SSL_TRUSTSTORE_FILEPATH));
		sslConfig.setTrustStorePassword(getOptionalValue(SSL_TRUSTSTORE_PASSW, String.class).orElse(DEFAULT_SSL_TRUSTSTORE_PASSW));
		LOGGER.info("SSLConfiguration found: " + sslConfig);
		
		// The custom trust store is built only when SSL is on. A KeyStoreException is logged and
		// startup continues.
		if (sslConfig.isActive()) {
			try {
				SSLManager.createCustomTrustStore(sslConfig);
			} catch (KeyStoreException e) {
				LOGGER.info("Error to initialize SSL Configuration", e);
			}
		}
	}

	private void initializeEtc() {
		Path etcRoot = Paths.get(getEtcRoot());
		if (!Files.exists(etcRoot)) {
			LOGGER.info("Initializing etc dir...");
			createDirectory(etcRoot);
		}
		// This runs both when the directory was just created and when an existing one was left
		// empty. A directory with any entry at all is never refilled.
		if (isEmptyDirectory(etcRoot)) {
			LOGGER.info("Unzipping file in etc dir...");
			unzipConfZip(etcRoot);
		}
	}

	private void createDirectory(Path path) {
		try {
			Files.createDirectories(path);
		} catch (IOException ex) {
			LOGGER.error("Error creating directory: " + path, ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Try-with-resources closes the directory stream. A read failure is rethrown unchecked and
	 * stops startup.
	 */
	private boolean isEmptyDirectory(Path path) {
		try (Stream<Path> files = Files.list(path)) {
			return files.count() == 0;
		} catch (IOException ex) {
			LOGGER.error("Error reading directory: " + path, ex);
			throw new RuntimeException(ex);
		}
	}

	private void unzipConfZip(Path path) {
		// The relative resource name resolves against this class's package on the classpath.
		try (ZipInputStream zis = new ZipInputStream(AppConfig.class.getResourceAsStream("conf.zip"))) {
			ZipUtils.unzip(zis, path);
		} catch (IOException ex) {
			LOGGER.error("Error unzipping conf", ex);
			throw new RuntimeException(ex);
		}
	}

	public String getUser() {
		return getValue(USER, String.class);
	}

	public String getPassword() {
		return getValue(PASSWORD, String.class);
	}

	public String getServer() {
		return getValue(SERVER, String.class);
	}

	/**
	 * Example: with context path "my-app", the key USER is first read as "my_app_USER". Only when
	 * that is absent is "USER" read, and if that is also missing the call throws.
	 */
	private <T> T getValue(String varName, Class<T> type) {
		// The unprefixed variable is only required when the context-prefixed one is missing
		return getConfig().getOptionalValue(getPrefixedVariableName(varName), type)
				.orElseGet(() -> getConfig().getValue(varName, type));
	}

	/**
	 * Both lookups are always made, and the prefixed value wins when present. The result is empty
	 * only when neither key exists.
	 */
	private <T> Optional<T> getOptionalValue(String varName, Class<T> type) {
		return Stream.of(getConfig().getOptionalValue(getPrefixedVariableName(varName), type),
				getConfig().getOptionalValue(varName, type)).filter(Optional::isPresent).map(Optional::get).findFirst();
	}

	private String getPrefixedVariableName(String name) {
		return getVariablePrefix() + name;
	}

	/**
	 * Hyphens become underscores and a trailing underscore is added, so "my-app" yields "my_app_".
	 */
	private String getVariablePrefix() {
		return getContextPath().toString().replaceAll("-", "_").concat("_");
	}

	/**
	 * The root comes from ETC_ROOT, prefixed and then bare. It falls back to the user.home config
	 * property and then to "/". Example: with no ETC_ROOT, user.home "/home/app" and context
	 * "my-app", the result is "/home/app/etc/as400-proxy/my-app". The context path keeps its
	 * hyphens here.
	 */
	public String getEtcRoot() {
		String etcPath = getOptionalValue(ETC_ROOT, String.class)
				.orElse(getConfig().getOptionalValue(ETC_ROOT, String.class).orElse(""));
		return new StringBuilder()
				.append(null != etcPath && !etcPath.isEmpty() ? etcPath
						: getConfig().getOptionalValue("user.home", String.class).orElse("/"))
				.append(ETC).append("/").append(APP_NAME).append("/").append(getContextPath()).toString();
	}

	/**
	 * Built like getEtcRoot, but from VAR_ROOT and the /var segment.
	 */
	public String getVarRoot() {
		String varPath = getOptionalValue(VAR_ROOT, String.class)
				.orElse(getConfig().getOptionalValue(VAR_ROOT, String.class).orElse(""));
		return new StringBuilder()
				.append(null != varPath && !varPath.isEmpty() ? varPath
						: getConfig().getOptionalValue("user.home", String.class).orElse("/"))
				.append(VAR).append("/").append(APP_NAME).append("/").append(getContextPath()).toString();
	}

	/**
	 * These package-private accessors let code in this package supply the context path and Config
	 * instead of injection.
	 */
	void setContextPath(Path contextPath) {
		this.contextPath = contextPath;
	}

	Path getContextPath() {
		return contextPath;
	}

	Config getConfig() {
		return config;
	}

	void setConfig(Config config) {
		this.config = config;
	}

}
