/*
 * Qualifier that selects the injected Path holding the web application's context path, which
 * StartupHandler produces.
 */
package com.telbetix.as400.proxy.conf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
@Qualifier
public @interface ContextPath {

}
