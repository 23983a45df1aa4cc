/*
 * When the application scope starts, it records the last segment of the servlet context path and
 * produces it as the @ContextPath Path bean. It then eagerly creates each bean it finds that
 * carries the Startup stereotype.
 */
package com.telbetix.as400.proxy.conf;

import java.lang.reflect.Type;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.Initialized;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.util.TypeLiteral;
import javax.inject.Inject;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class StartupHandler {

	private Path contextPath;

	private static final Logger LOGGER = LoggerFactory.getLogger(StartupHandler.class);

	@Inject
	private BeanManager beanManager;

	public void init(@Observes @Initialized(ApplicationScoped.class) ServletContext servletContext) {
		// This must be set before any startup bean is created, because those beans read the
		// produced context path. For example, "/my-app" yields "my-app".
		setContextPath(Paths.get(servletContext.getContextPath()).getFileName());
		Type t = new TypeLiteral<Object>() {
			private static final long serialVersionUID = 1L;
		}.getType();
		beanManager.getBeans(t).forEach(b -> {
			if (b.getStereotypes().contains(Startup.class)) {
				// getReference returns a client proxy, and calling toString on it forces the real
				// instance to be created, which runs its @PostConstruct.
				LOGGER.info("Starting bean {}",
						beanManager.getReference(b, t, beanManager.createCreationalContext(b)).toString());
			}
		});
	}

	@ContextPath
	@Produces
	@ApplicationScoped
	public Path getContextPath() {
		return contextPath;
	}

	public void setContextPath(Path contextPath) {
		this.contextPath = contextPath;
	}

}
