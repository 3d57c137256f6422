/*
 * Calls ActivityTracker.notifyStopped when run, carrying no state but the tracker.
 */
package com.apptimize;

/**
 * ActivityTracker's debounce timer task: confirms a pending stop.
 */
class TimerCallback extends Counter {
    final ActivityTracker tracker;

    TimerCallback(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.notifyStopped();
    }
}
