/*
 * Creates spans; noOp() returns a tracer whose spans record nothing.
 */
package com.telbetix.as400.connector.telemetry;

public interface A4CTracer {

    A4CSpan createSpan();

    static A4CTracer noOp() {
        return new A4CTracer() {
            @Override
            public A4CSpan createSpan() {
                return A4CSpan.noOp();
            }
        };
    }

}
