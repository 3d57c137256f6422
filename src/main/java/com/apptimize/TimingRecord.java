/*
 * Holds start, end and elapsed nanosecond times with their TimingSource. The elapsed value is
 * stored as given and is not computed from start and end.
 */
package com.apptimize;

class TimingRecord {
    public long elapsedNanos;
    public long endNanos;
    public long startNanos;
    final TimingSource timingSource;

    TimingRecord(TimingSource timingSource, long startNanos, long endNanos, long elapsedNanos) {
        this.timingSource = timingSource;
        this.startNanos = startNanos;
        this.endNanos = endNanos;
        this.elapsedNanos = elapsedNanos;
    }
}
