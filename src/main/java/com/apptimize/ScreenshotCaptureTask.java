/*
 * Builds a screenshot report for the reporter's next frame index from a bitmap and view hierarchy,
 * publishes it, and only then advances the reporter's frameIndex. A CaptureException does not
 * advance the index and schedules a retry after RETRY_DELAY_MS.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ScreenshotCaptureTask extends Counter {
    final ScreenshotReporter reporter;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    ScreenshotCaptureTask(ScreenshotReporter reporter, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.reporter = reporter;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            int nextIndex = reporter.frameIndex + 1;
            JSONObject report = ScreenshotReporter.buildReport(reporter, shotBitmap, reporter.directory, nextIndex, viewHierarchy);
            if (report != null) {
                ScreenshotReporter.publishReport(reporter, report);
                // Advanced only after a non-null report was published, so a null report leaves the
                // index for the next capture to use again.
                reporter.frameIndex = nextIndex;
            }
        } catch (CaptureException ex) {
            reporter.retryScheduler.schedule(ScreenshotReporter.RETRY_DELAY_MS);
        }
    }
}
