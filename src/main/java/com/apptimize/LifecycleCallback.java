/*
 * Unpauses the SyncManager on the first activity start and on every later one, and pauses it on
 * stop. Every foreground and background transition flips the same flag.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Runs SyncManager's channel while the app is in the foreground, and pauses it in the background.
 */
class LifecycleCallback implements ActivityCallbacks2 {
    final SyncManager outer;

    LifecycleCallback(SyncManager outer) {
        this.outer = outer;
    }

    @Override
    public void onFirstStarted(Activity activity) {
        outer.setPaused(false);
    }

    @Override
    public void onStarted(Activity activity) {
        outer.setPaused(false);
    }

    @Override
    public void onStopped() {
        outer.setPaused(true);
    }
}
