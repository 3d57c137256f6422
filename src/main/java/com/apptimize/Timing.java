/*
 * Records a start time at construction and the time of the latest mark; getResult is the gap
 * between them.
 */
package com.apptimize;

/**
 * Times an evaluation of the experiments, up to the last variant it enrolled.
 */
public final class Timing {
    private final long start = System.nanoTime();
    private long last = start;

    public static Timing create() {
        return new Timing();
    }

    void mark() {
        last = System.nanoTime();
    }

    public long getResult() {
        // Nanoseconds to milliseconds, truncated: 2,500,000 ns gives 2, and with no mark the
        // result is 0.
        return (last - start) / 1000000L;
    }
}
