/*
 * Stereotype that makes a bean application-scoped and marks it for eager creation by
 * StartupHandler when the application scope starts.
 */
package com.telbetix.as400.proxy.conf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Stereotype;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
@Stereotype
@ApplicationScoped
public @interface Startup {
}
