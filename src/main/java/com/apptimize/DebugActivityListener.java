/*
 * Lifecycle callbacks that react to only one event. Each activity resume calls the PopupManager's
 * flushChanges, on the main thread where Android delivers these callbacks.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * In debug mode, tells the editor's reporter of each activity that comes to the front.
 */
class DebugActivityListener implements Application.ActivityLifecycleCallbacks {
    private final PopupManager outer;

    DebugActivityListener(PopupManager outer) {
        this.outer = outer;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Runs on every resume, including returning to an activity already shown, not only the
        // first showing.
        outer.flushChanges();
    }

    /**
     * The remaining callbacks are required by the interface and do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
