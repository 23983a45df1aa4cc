/*
 * JAX-RS name-binding annotation, kept at runtime, that attaches filters or interceptors bound to
 * it only to the classes or methods it marks.
 */
package com.telbetix.as400.proxy.token;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Secured {
}
