/*
 * Mutable holder of pool tuning values with defaults: 4 connections opened at start, at most 32,
 * an idle limit of 120000 ms (two minutes), a cleanup pass every 60000 ms (one minute), and a data
 * queue timeout of 60. The setters accept any int without a range check, and
 * CredentialsConnectionPool reads the first four values once, in its constructor.
 */
package com.telbetix.as400.connector.conf;

public class AS400ConnectionPoolConfiguration {

    /**
     * Number of connections CredentialsConnectionPool opens through fill before any request
     * arrives.
     */
    private int as400ConnectionPoolConnections = 4;
    private int as400ConnectionPoolMaxConnections = 32;
    /**
     * Passed to setMaxInactivity. Per the pool's own comment it is in milliseconds, so 120000
     * means two minutes.
     */
    private int as400ConnectionPoolMaxInactivity = 120000;
    private int as400ConnectionPoolCleanupInterval = 60000;
    private int as400ConnectionPoolDataQTimeout = 60;

    public int getAs400ConnectionPoolConnections() {
        return as400ConnectionPoolConnections;
    }

    public void setAs400ConnectionPoolConnections(int as400ConnectionPoolConnections) {

        this.as400ConnectionPoolConnections = as400ConnectionPoolConnections;
    }

    public int getAs400ConnectionPoolMaxConnections() {

        return as400ConnectionPoolMaxConnections;
    }

    public void setAs400ConnectionPoolMaxConnections(int as400ConnectionPoolMaxConnections) {

        this.as400ConnectionPoolMaxConnections = as400ConnectionPoolMaxConnections;
    }

    public int getAs400ConnectionPoolMaxInactivity() {

        return as400ConnectionPoolMaxInactivity;
    }

    public void setAs400ConnectionPoolMaxInactivity(int as400ConnectionPoolMaxInactivity) {

        this.as400ConnectionPoolMaxInactivity = as400ConnectionPoolMaxInactivity;
    }

    public int getAs400ConnectionPoolCleanupInterval() {

        return as400ConnectionPoolCleanupInterval;
    }

    public void setAs400ConnectionPoolCleanupInterval(int as400ConnectionPoolCleanupInterval) {

        this.as400ConnectionPoolCleanupInterval = as400ConnectionPoolCleanupInterval;
    }

    public int getAs400ConnectionPoolDataQTimeout() {

        return as400ConnectionPoolDataQTimeout;
    }

    public void setAs400ConnectionPoolDataQTimeout(int as400ConnectionPoolDataQTimeout) {

        this.as400ConnectionPoolDataQTimeout = as400ConnectionPoolDataQTimeout;
    }
}
