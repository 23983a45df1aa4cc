/*
 * Process-wide holder of the current tracer and metrics, reached through a single instance created
 * eagerly.
 */
package com.telbetix.as400.connector.telemetry;

public class A4CTelemetry {

    private static final A4CTelemetry INSTANCE = new A4CTelemetry();

    private A4CTracer tracer;
    private A4CMetrics metrics;

    /**
     * Starts with no-op implementations so the getters return usable objects before any setter
     * runs.
     */
    private A4CTelemetry() {
        tracer = A4CTracer.noOp();
        metrics = A4CMetrics.noOp();
    }

    public static A4CTelemetry getInstance() {
        return INSTANCE;
    }

    public A4CTracer getTracer() {
        return tracer;
    }

    public void setTracer(A4CTracer tracer) {
        this.tracer = tracer;
    }

    public A4CMetrics getMetrics() {
        return metrics;
    }

    public void setMetrics(A4CMetrics metrics) {
        this.metrics = metrics;
    }
}
