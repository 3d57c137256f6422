/*
 * Wraps a ScreenshotReporter and an Activity so that running the task asks the reporter to check
 * that activity.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCheckTask extends Counter {
    final Activity activity;
    final ScreenshotReporter reporter;

    ActivityCheckTask(ScreenshotReporter reporter, Activity activity) {
        this.reporter = reporter;
        this.activity = activity;
    }

    @Override
    public void run() {
        this.reporter.check(this.activity);
    }
}
