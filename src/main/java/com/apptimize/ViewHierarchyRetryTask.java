/*
 * Calls capture on the ScreenshotReporter with the activity, the bitmap and a prepared view
 * hierarchy, passing false as the last flag, whereas ScreenshotTask passes null and true.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ViewHierarchyRetryTask extends Counter {
    final Activity activity;
    final Bitmap shotBitmap;
    final ScreenshotReporter reporter;
    final JSONArray viewHierarchy;

    ViewHierarchyRetryTask(ScreenshotReporter reporter, Activity activity, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.reporter = reporter;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        this.reporter.capture(this.activity, this.shotBitmap, this.viewHierarchy, false);
    }
}
