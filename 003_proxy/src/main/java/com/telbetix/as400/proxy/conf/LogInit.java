/*
 * Configures logging once at startup from files in the etc root: first logback.xml, then
 * qylog.yaml. Both receive the var root and the application name as context properties. Each file
 * is optional and is skipped when absent, and a failed load is logged rather than thrown.
 */
package com.telbetix.as400.proxy.conf;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.telbetix.qylog.readwrite.QylogConfigurator;

import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Startup
public class LogInit {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogInit.class);

	private static final String VAR_ROOT = "varRoot";
	private static final String APP_NAME = "appName";
	@Inject
	private AppConfig config;

	@PostConstruct
	public void init() {
		Map<String, String> contextProps = new HashMap<>();
		contextProps.put(VAR_ROOT, config.getVarRoot());
		contextProps.put(APP_NAME, AppConfig.APP_NAME);
		logbackInit(config, contextProps);
		qylogInit(config, contextProps);
	}

	/**
	 * The properties are copied into system properties before doConfigure, so logback.xml can
	 * substitute ${varRoot} and ${appName}. The reset clears the current configuration before the
	 * file is applied.
	 */
	private void logbackInit(AppConfig config, Map<String, String> contextProps) {
		Path configPath = Paths.get(config.getEtcRoot(), "/logback.xml");
		if (configPath.toFile().exists()) {
			LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
			JoranConfigurator jc = new JoranConfigurator();
			jc.setContext(context);
			for (Map.Entry<String, String> contextProp : contextProps.entrySet()) {
				System.setProperty(contextProp.getKey(), contextProp.getValue());
			}
			try {
				context.reset();
				jc.doConfigure(configPath.toUri().toURL());
			} catch (JoranException | MalformedURLException e) {
				LOGGER.error("Error during logback init", e);
			}
		}
	}

	private void qylogInit(AppConfig config, Map<String, String> contextProps) {
		Path configPath = Paths.get(config.getEtcRoot(), "/qylog.yaml");
		if (configPath.toFile().exists()) {
			try {
				QylogConfigurator.init(configPath, contextProps);
			} catch (Exception exc) {
				LOGGER.error("Failed loading qylog.yaml conf", exc);
			}
		}
	}

}
