/*
 * Drives a Robolectric Activity through pause/stop and restart/start/resume and checks how the
 * SDK's event queue switches between BATCHED and IMMEDIATE sync modes in response. Setup installs
 * a /config handler that counts requests and answers 404, so each config download attempt can be
 * seen without a config ever being delivered. The main looper is advanced by hand, so the debounce
 * can be measured to the millisecond.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The SDK's ActivityTracker, fed by a real Activity's lifecycle, and what ExperimentManager does on each report. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * Incremented on the HTTP server's handler thread and read from the test thread, hence atomic.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    private TestSdk sdk;
    private MetricsQueue queue;
    private ActivityController<Activity> activity;

    @Before
    public void start() throws Exception {
        sdk = new TestSdk();
        sdk.server.handle("/config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                downloads.incrementAndGet();
                // A length of -1 sends headers with no body; counting the request is the only
                // effect the tests rely on.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        sdk.setup();
        queue = sdk.experiments().eventTracker;
        activity = Robolectric.buildActivity(Activity.class).setup();
        // Runs pending main-looper work so the activity's start is reported before any test
        // begins.
        TestSdk.idle();
    }

    @After
    public void stop() throws Exception {
        sdk.stop();
    }

    @Test
    public void backgroundIsReportedAfterTheDebounceAndForegroundAtOnce() throws Exception {
        assertEquals(SyncMode.BATCHED, queue.mode);
        // Waits for the start's first download and keeps the count, so the extra download caused
        // by going to background can be told apart.
        int before = awaitDownloads(1);
        activity.pause().stop();
        // 599 ms and then 1 ms pin the debounce at exactly 600 ms: one millisecond early the mode
        // must still be BATCHED.
        idleFor(599);
        assertEquals(SyncMode.BATCHED, queue.mode);
        idleFor(1);
        assertEquals(SyncMode.IMMEDIATE, queue.mode);
        // Going to background also starts another config download.
        awaitDownloads(before + 1);
        activity.restart().start().resume();
        TestSdk.idle();
        assertEquals(SyncMode.BATCHED, queue.mode);
    }

    @Test
    public void aStopAndStartInsideTheDebounceIsNotReported() {
        activity.pause().stop();
        // 300 ms is inside the 600 ms window; after returning to the foreground, a further 1000 ms
        // shows no late background report fires.
        idleFor(300);
        activity.restart().start().resume();
        idleFor(1000);
        assertEquals(SyncMode.BATCHED, queue.mode);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int awaitDownloads(int atLeast) throws InterruptedException {
        // Downloads happen off the main thread, so this polls up to 100 times at 50 ms (about 5 s)
        // and returns the count seen, which may exceed atLeast.
        for (int i = 0; i < 100 && downloads.get() < atLeast; i++) {
            Thread.sleep(50);
        }
        assertTrue("downloads: " + downloads.get(), downloads.get() >= atLeast);
        return downloads.get();
    }
}
