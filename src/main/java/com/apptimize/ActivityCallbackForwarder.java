/*
 * Passes each activity given to onActivity straight to the ScreenshotReporter supplied at
 * construction, with no filtering and no state of its own.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Forwards activity callbacks to the screenshot reporter.
 */
class ActivityCallbackForwarder extends ActivityTask {
    private final ScreenshotReporter reporter;

    ActivityCallbackForwarder(ScreenshotReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onActivity(Activity activity) {
        reporter.handleActivity(activity);
    }
}
