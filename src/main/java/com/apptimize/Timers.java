/*
 * Gives every timer it creates one shared Handler on the given Looper, so their tasks run one at a
 * time on that Looper's thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * Creates the SDK's timers; they run their tasks on one Looper.
 */
class Timers {
    private final Handler handler;

    Timers(Looper looper) {
        this.handler = new Handler(looper);
    }

    Timer create(Runnable task) {
        return new Timer(handler, task);
    }
}
