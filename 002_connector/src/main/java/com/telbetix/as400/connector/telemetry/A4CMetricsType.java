/*
 * Names and describes one counter kind passed to the metrics calls.
 */
package com.telbetix.as400.connector.telemetry;

public interface A4CMetricsType {

    String getName();
    String getDescription();
}
