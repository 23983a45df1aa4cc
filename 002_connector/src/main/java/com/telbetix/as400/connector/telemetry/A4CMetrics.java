/*
 * Contract for recording counters; noOp() supplies a do-nothing implementation that A4CTelemetry
 * holds until a real one is set.
 */
package com.telbetix.as400.connector.telemetry;

public interface A4CMetrics {

    void addCounter(A4CMetricsType type);

    void incrementCounter(A4CMetricsType type, int incrementValue, String... tags);

    /**
     * Each call returns a new anonymous instance that ignores every argument, tags included.
     */
    static A4CMetrics noOp(){
        return new A4CMetrics() {
            @Override
            public void addCounter(A4CMetricsType type) {
                // no operations
            }

            @Override
            public void incrementCounter(A4CMetricsType type, int incrementValue, String... tags) {
                // no operations
            }
        };
    }
}
