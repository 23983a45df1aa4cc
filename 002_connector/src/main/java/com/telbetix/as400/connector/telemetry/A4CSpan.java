/*
 * A tracing span whose start and setAttribute methods return a span so calls can chain; because it
 * is AutoCloseable, try-with-resources ends it.
 */
package com.telbetix.as400.connector.telemetry;

public interface A4CSpan extends AutoCloseable{

    A4CSpan start(String name);

    A4CSpan setAttribute(String key, String value);

    A4CSpan setAttribute(String key, long value);

    A4CSpan setAttribute(String key, double value);

    A4CSpan setAttribute(String key, boolean value);

    void end();

    /**
     * Closing delegates to end(), so a span opened in try-with-resources ends even when the block
     * throws.
     */
    @Override
    default void close(){
        end();
    }

    /**
     * The returned span discards every name and attribute and returns itself from each chained
     * call, so callers never get null.
     */
    static A4CSpan noOp(){
        return new A4CSpan(){

            @Override
            public A4CSpan start(String name) {
                return this;
            }

            @Override
            public A4CSpan setAttribute(String key, String value) {
                return this;
            }

            @Override
            public A4CSpan setAttribute(String key, long value) {
                return this;
            }

            @Override
            public A4CSpan setAttribute(String key, double value) {
                return this;
            }

            @Override
            public A4CSpan setAttribute(String key, boolean value) {
                return this;
            }

            @Override
            public void end() {
                // no operations
            }
        };
    }
}
