/*
 * Asks the ScreenshotReporter to capture the given activity and bitmap, passing null for the view
 * hierarchy and true as the last flag; the two view-hierarchy tasks pass a hierarchy and false
 * instead.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ScreenshotTask extends Counter {
    final Activity activity;
    final Bitmap shotBitmap;
    final ScreenshotReporter reporter;

    ScreenshotTask(ScreenshotReporter reporter, Activity activity, Bitmap shotBitmap) {
        this.reporter = reporter;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run() {
        this.reporter.capture(this.activity, this.shotBitmap, null, true);
    }
}
