/*
 * Captures the store, method, arguments and both checksums, and when run reports them as one
 * CHECKSUM_MISMATCH error.
 */
package com.apptimize;

import java.util.Arrays;

/**
 * Reports a replayed call after which the store's checksum differs from the sender's.
 */
class ChecksumMismatchTask extends Counter {
    private final ErrorReporter reporter;
    private final String name;
    private final String method;
    private final Object[] args;
    private final long expected;
    private final long actual;

    ChecksumMismatchTask(ErrorReporter reporter, String name, String method, Object[] args, long expected, long actual) {
        this.reporter = reporter;
        this.name = name;
        this.method = method;
        this.args = args;
        this.expected = expected;
        this.actual = actual;
    }

    @Override
    public void run() {
        // The text reads like Store.put[a, 1]: 12 != 34; Arrays.toString prints a null argument
        // array as null.
        reporter.report(ErrorCode.CHECKSUM_MISMATCH,
                name + "." + method + Arrays.toString(args) + ": " + expected + " != " + actual);
    }
}
