/*
 * flush does nothing and the class holds no state, so calling it has no effect.
 */
package com.apptimize;

/**
 * Results held for the dashboard until it says it is ready. Nothing in this SDK holds any outside
 * SyncManager's own queue, so there is nothing to flush.
 */
final class ResultBuffer {
    private ResultBuffer() {
    }

    static void flush() {
    }
}
