/*
 * Posts task on the given Handler, so it runs on that handler's thread; fire instead runs it on
 * the caller's thread.
 */
package com.apptimize;

import android.os.Handler;

/**
 * A one-shot timer: schedule() arms it, replacing a pending run; fire() runs its task at once.
 */
class Timer {
    private final Handler handler;
    private final Runnable task;

    Timer(Handler handler, Runnable task) {
        this.handler = handler;
        this.task = task;
    }

    void schedule(long delayMs) {
        // Removing first keeps at most one pending run: scheduling 500 ms after an earlier 1000 ms
        // leaves only the 500 ms run.
        handler.removeCallbacks(task);
        handler.postDelayed(task, delayMs);
    }

    void fire() {
        // Cancels any pending run, so the task does not run twice.
        handler.removeCallbacks(task);
        task.run();
    }
}
