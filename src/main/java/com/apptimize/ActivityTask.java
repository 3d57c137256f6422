/*
 * Runs activity work only when the activity can still take it.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Work that runs on the main thread against an activity; the Scheduler runs it.
 */
abstract class ActivityTask {
    public abstract void onActivity(Activity activity);

    void execute(Activity activity) {
        // A null or finishing activity is skipped silently, so onActivity never sees one.
        if (activity != null && !activity.isFinishing()) {
            onActivity(activity);
        }
    }
}
