/*
 * Records calls of methods marked with QylogEventType on beans bound with QylogEvent, handing one
 * line per call to QylogConfigurator.write. The line is built as space-separated name=value pairs
 * in a fixed order: time and type, then each parameter annotated with QylogEventAttribute, then
 * elapsedMs, then either error when the call threw or the method-level attribute of its result.
 * Intercepted methods without QylogEventType pass through with nothing written. append quotes and
 * escapes each value so it cannot split the line, and propertyOf picks a named bean property out
 * of a result.
 */
package com.telbetix.qylog.event;

import com.telbetix.qylog.readwrite.QylogConfigurator;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Priority;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;

/**
 * Records one qylog event per call of a {@link QylogEventType} method: time, type, attributes, elapsed
 * milliseconds and the error when the call threw.
 */
@QylogEvent
@Interceptor
@Priority(Interceptor.Priority.APPLICATION)
public class QylogEventInterceptor {

	/**
	 * The event is written once per recorded call, on the throwing path too, and the exception is
	 * rethrown unchanged, so callers see the same outcome as they would without the interceptor.
	 */
	@AroundInvoke
	public Object record(InvocationContext context) throws Exception {
		Method method = context.getMethod();
		QylogEventType type = method.getAnnotation(QylogEventType.class);
		// An intercepted method without an event type runs as it is and leaves no line.
		if (type == null) {
			return context.proceed();
		}
		StringBuilder event = new StringBuilder("time=").append(LocalDateTime.now()).append(" type=").append(type.value());
		// There is one annotation array per parameter, aligned by index with getParameters; only
		// the first QylogEventAttribute of a parameter counts, and its value is rendered now,
		// before the call runs.
		Annotation[][] annotations = method.getParameterAnnotations();
		for (int i = 0; i < annotations.length; i++) {
			Optional<QylogEventAttribute> attribute = Arrays.stream(annotations[i])
					.filter(QylogEventAttribute.class::isInstance).map(QylogEventAttribute.class::cast).findFirst();
			if (attribute.isPresent()) {
				append(event, attribute.get().value(), context.getParameters()[i]);
			}
		}
		// Timing starts after the parameters are rendered, so elapsedMs covers only proceed.
		long t0 = System.currentTimeMillis();
		Object result;
		try {
			result = context.proceed();
		} catch (Exception e) {
			// The error value is the exception's toString, i.e. its class name and message, as in
			// error="com.telbetix.as400.connector.exceptions.AuthorizationException: ..."; no
			// result attribute is added on this path.
			append(event.append(" elapsedMs=").append(System.currentTimeMillis() - t0), "error", e);
			QylogConfigurator.write(event.toString());
			throw e;
		}
		event.append(" elapsedMs=").append(System.currentTimeMillis() - t0);
		// The result attribute follows elapsedMs, so a successful line ends like elapsedMs=12
		// sessionId="123456".
		QylogEventAttribute returned = method.getAnnotation(QylogEventAttribute.class);
		if (returned != null) {
			append(event, returned.value(), propertyOf(result, returned.value()));
		}
		QylogConfigurator.write(event.toString());
		return result;
	}

	/**
	 * Backslashes are doubled first so that the backslashes added for quotes and line breaks are
	 * not doubled again: a value made of NOPE, a quote and a line break becomes NOPE\"\n on one
	 * line; a null value is written as null.
	 */
	private static void append(StringBuilder event, String name, Object value) {
		// quotes, backslashes and line breaks escaped: the value stays inside its attribute and its line
		event.append(' ').append(name).append("=\"").append(String.valueOf(value).replace("\\", "\\\\")
				.replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n")).append('"');
	}

	/**
	 * Introspects the value's runtime class and returns the getter's result for a readable
	 * property named exactly as asked; for a null value, no such property or no getter it returns
	 * the value itself, so a String result named funId is written whole. An exception from
	 * introspection or the getter leaves record before its line is written.
	 */
	static Object propertyOf(Object value, String name) throws IntrospectionException, ReflectiveOperationException {
		if (value != null) {
			for (PropertyDescriptor property : Introspector.getBeanInfo(value.getClass()).getPropertyDescriptors()) {
				if (property.getName().equals(name) && property.getReadMethod() != null) {
					return property.getReadMethod().invoke(value);
				}
			}
		}
		return value;
	}
}
