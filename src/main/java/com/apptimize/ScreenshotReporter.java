/*
 * Drives a visual-editor session. process starts or ends it, handleActivity and update trigger
 * captures, and check draws the decor view into a bitmap on the calling thread. capture sends the
 * hierarchy when it differs from the last one sent, otherwise a screenshot; both are sent as tasks
 * on a background worker. buildReport turns a bitmap into a JSON report and publishReport hands it
 * to SyncManager. sessionId, directory and frameIndex are volatile, while sentHierarchy is not and
 * is touched only in process and capture.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the visual editor what the app shows during an editor session: each screen's description (its view
 * hierarchy), numbered screenshots with that description, and the image URIs that the editor's changes ask for.
 */
class ScreenshotReporter {
    static final String TAG = ScreenshotReporter.class.getSimpleName();
    static final String SESSION_KEY = "sessionId";
    private static final String DIRECTORY_KEY = "directory";
    static final String FRAME_KEY = "frame";
    private static final String SOURCE_KEY = "source";
    static final String HIERARCHY_KEY = "hierarchy";
    static final String IMAGE_KEY = "image";
    /**
     * Delay in milliseconds from update to its timer's task.
     */
    private static final long UPDATE_DELAY_MS = 300L;
    /**
     * Delay before check runs again when the decor view has no size yet.
     */
    static final long RETRY_DELAY_MS = 200L;

    private final PopupManager popupManager;
    private final SyncManager syncManager;
    private final Scheduler scheduler;
    private final Timer updateTimer;
    final Timer retryScheduler;
    final DrawableUriTracker uriTracker;

    volatile String sessionId;
    volatile String directory;
    volatile int frameIndex;
    private volatile String source;
    /**
     * Text of the last hierarchy sent; null means none has been sent this session.
     */
    private String sentHierarchy;

    ScreenshotReporter(PopupManager popupManager, SyncManager syncManager, SdkContext sdk, Scheduler scheduler) {
        this.popupManager = popupManager;
        this.syncManager = syncManager;
        this.scheduler = scheduler;
        this.updateTimer = sdk.getTimers().create(new SchedulerDrainTask(this, scheduler));
        this.retryScheduler = sdk.getTimers().create(new SchedulerTask(this, scheduler));
        this.uriTracker = new DrawableUriTracker(popupManager.appHost);
    }

    void setSource(String source) {
        this.source = source;
    }

    void update() {
        if (sessionId != null) {
            updateTimer.schedule(UPDATE_DELAY_MS);
        }
    }

    // Starts an editor session, or ends it when the request names none.
    void process(JSONObject request) {
        // A missing key gives null, which ends the session: every sessionId guard in this class
        // then makes calls do nothing.
        sessionId = request.optString(SESSION_KEY, null);
        directory = request.optString(DIRECTORY_KEY, null);
        // Each session counts frames from zero with no hierarchy sent, so its first fresh capture
        // always sends a hierarchy.
        frameIndex = 0;
        sentHierarchy = null;
        uriTracker.clear();
        if (sessionId != null) {
            scheduler.schedule(new ActivityCallbackForwarder(this));
        }
    }

    // Captures the activity once its pending layout is done.
    void handleActivity(Activity activity) {
        if (sessionId != null) {
            scheduler.scheduleForView(activity.getWindow().getDecorView(), new ActivityCheckTask(this, activity));
        }
    }

    void check(Activity activity) {
        if (sessionId == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        // A view that is not laid out yet has zero size, and Bitmap.createBitmap throws on a zero
        // width or height, so the check is retried after RETRY_DELAY_MS.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            retryScheduler.schedule(RETRY_DELAY_MS);
            return;
        }
        // ARGB_8888 takes four bytes per pixel; for example, 1080×1920 is about 8.3 MB per frame.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        capture(activity, bitmap, null, true);
        // Each image URI collected since the last clear is reported on a worker. The tracker is
        // then cleared, so the next check reports only new URIs.
        for (URI uri : uriTracker.getUris()) {
            BackgroundExecutors.WORKER.execute(new UriReportTask(this, uri));
        }
        uriTracker.clear();
    }

    // A fresh frame's description goes to the editor first when it changed; the frame follows.
    void capture(Activity activity, Bitmap bitmap, JSONArray hierarchy, boolean fresh) {
        if (hierarchy == null) {
            // Built on the calling thread from the activity's views when the caller passes no
            // hierarchy.
            hierarchy = popupManager.buildActivityJson(activity);
        }
        // Text forms are compared, so a hierarchy rebuilt with the same content is not sent twice.
        // A capture that is not fresh never sends a hierarchy.
        if (fresh && !hierarchy.toString().equals(sentHierarchy)) {
            sentHierarchy = hierarchy.toString();
            BackgroundExecutors.WORKER.execute(new ViewHierarchyUploadTask(this, hierarchy, activity, bitmap));
            // No screenshot task here: the hierarchy task is given the bitmap along with the
            // hierarchy.
            return;
        }
        BackgroundExecutors.WORKER.execute(new ScreenshotCaptureTask(this, bitmap, hierarchy));
    }

    void send(JSONObject message) {
        syncManager.sendEvent(message);
    }

    static JSONObject buildReport(ScreenshotReporter reporter, Bitmap bitmap, String directory, int index,
                                  JSONArray hierarchy) throws CaptureException {
        String sessionId = reporter.sessionId;
        // Null once the session has ended, so callers must handle a null report. The id is read
        // once, so the report carries one consistent value.
        if (sessionId == null) {
            return null;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A recycled bitmap or a failed compress raises CaptureException. The quality argument has
        // no effect on lossless PNG.
        if (bitmap.isRecycled() || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) {
            throw new CaptureException();
        }
        JSONObject report = new JSONObject();
        report.put(SESSION_KEY, sessionId);
        report.put(DIRECTORY_KEY, directory);
        report.put(FRAME_KEY, index);
        report.put(SOURCE_KEY, reporter.source);
        report.put(HIERARCHY_KEY, hierarchy);
        // NO_WRAP keeps the Base64 image on a single line.
        report.put(IMAGE_KEY, Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        return report;
    }

    static void publishReport(ScreenshotReporter reporter, JSONObject report) {
        reporter.send(report);
    }
}
