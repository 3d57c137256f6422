/*
 * Forwards three of the activity lifecycle callbacks to the PopupManager it was built with and
 * ignores the other four. It must be registered with the Application before any call arrives. The
 * platform delivers these callbacks on the main thread, so the manager's handlers run there too.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hands the activities' resume, pause and end to the visual-experiment manager.
 */
class PopupLifecycleListener implements Application.ActivityLifecycleCallbacks {
    private final PopupManager outer;

    PopupLifecycleListener(PopupManager outer) {
        this.outer = outer;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        outer.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        outer.onActivityPaused(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        outer.onActivityDestroyed(activity);
    }

    /**
     * Create, start, stop and save-state are left empty, so nothing reaches the manager for those
     * steps.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
