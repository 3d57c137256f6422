package com.apptimize;

import android.app.Activity;

import java.util.Collections;

/**
 * Listener for when the application goes to or from the background.
 */
class ActivityLifecycleListener implements ActivityCallbacks2 {
    /** Owning ExperimentManager. */
    final ExperimentManager experimentManager;

    /**
     * Create a new listener.
     */
    ActivityLifecycleListener(final ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void onStopped() {
        // check to see if we're already shut down
        if (experimentManager.stopped) {
            return;
        }

        experimentManager.eventTracker.pause();
        experimentManager.syncClient.startIfReady();
        experimentManager.adjustPendingCount(-1);
    }

    @Override
    public void onStarted(final Activity activity) {
        // check to see if we're already shut down
        if (experimentManager.stopped) {
            return;
        }

        experimentManager.eventTracker.resume();
        if (!experimentManager.isDebugMode || UserIdentity.isExplicitlyEnabled(activity)) {
          experimentManager.applyOverrides(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        }
        experimentManager.adjustPendingCount(1);
    }

    @Override
    public void onFirstStarted(final Activity activity) {
        // check to see if we're already shut down
        if (experimentManager.stopped) {
            return;
        }

        experimentManager.eventTracker.resume();
        experimentManager.adjustPendingCount(1);
    }

}
