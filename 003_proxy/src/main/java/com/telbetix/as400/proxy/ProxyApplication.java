package com.telbetix.as400.proxy;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * The JAX-RS application: every service and provider of the WAR, under the context root.
 */
@ApplicationPath("/")
public class ProxyApplication extends Application {
}
