/*
 * Drives the visual editor side of the SDK through the MessageHandler held by the started SDK's
 * sync manager, calling its activate, apply, fetch and update entry points directly and reading
 * what the SDK sends over the dashboard socket. Each test starts a new TestSdk and stops it
 * afterwards. Replies are found by receive, which keeps idling the main looper and takes messages
 * from the dashboard server until find locates a matching value anywhere inside one. REPORT
 * matches any object that carries the hierarchy key.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Predicate;

/** The visual editor's jobs: a screen's description, screenshots, image URIs and live changes. */
@RunWith(RobolectricTestRunner.class)
public class VisualEditorTest {
    /**
     * A one-view screen: a red TextView inside a LinearLayout, so a screenshot pixel at the
     * label's centre can be checked for red.
     */
    public static class EditorActivity extends Activity {
        TextView label;

        @Override
        protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            LinearLayout layout = new LinearLayout(this);
            label = new TextView(this);
            label.setText("Sign up");
            label.setBackgroundColor(Color.RED);
            layout.addView(label);
            setContentView(layout);
        }
    }

    private static final Predicate<Object> REPORT =
            json -> json instanceof JSONObject && ((JSONObject) json).has(ScreenshotReporter.HIERARCHY_KEY);

    private TestSdk sdk;
    private MessageHandler handler;

    @Before
    public void start() throws Exception {
        sdk = TestSdk.start();
        // The tests reach PopupManager through this handler's outer field.
        handler = (MessageHandler) sdk.manager.getSyncManager().commandHandler;
    }

    @After
    public void stop() throws Exception {
        sdk.stop();
    }

    @Test
    public void resumedActivitysDescriptionReachesTheEditor() throws Exception {
        startSession();
        // The first report belongs to the activity from startSession and is skipped, so the next
        // one is about the newly resumed activity.
        receive(REPORT);
        EditorActivity next = resume();
        JSONObject report = (JSONObject) receive(REPORT);
        // A second report in the session carries frame number 2.
        assertEquals(2, report.getInt(ScreenshotReporter.FRAME_KEY));
        // The hierarchy is compared as JSON text with what buildActivityJson gives for the new
        // activity.
        assertEquals(handler.outer.buildActivityJson(next).toString(),
                report.getJSONArray(ScreenshotReporter.HIERARCHY_KEY).toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotArrivesWithItsHierarchy() throws Exception {
        EditorActivity activity = startSession();
        JSONObject report = (JSONObject) receive(REPORT);
        assertEquals(handler.outer.buildActivityJson(activity).toString(),
                report.getJSONArray(ScreenshotReporter.HIERARCHY_KEY).toString());
        // The image arrives as Base64 text; decoding it gives the PNG bytes for BitmapFactory.
        byte[] png = Base64.decode(report.getString(ScreenshotReporter.IMAGE_KEY), Base64.DEFAULT);
        Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] at = new int[2];
        activity.label.getLocationInWindow(at);
        // The centre of the label in window coordinates: for a label at (0,0) that is 200 wide and
        // 50 high, the pixel at (100,25) is checked.
        assertEquals(Color.RED, shot.getPixel(at[0] + activity.label.getWidth() / 2, at[1] + activity.label.getHeight() / 2));
    }

    @Test
    public void imageUriAskedDuringSessionIsReported() throws Exception {
        startSession();
        URI image = URI.create(sdk.server.url() + "/images/banner.png");
        // Asking appHost for a drawable during the session records the URI; fetch then sends it,
        // and receive waits for a string equal to it.
        assertNotNull(handler.outer.appHost.getDrawable(image));
        handler.fetch(new JSONObject());
        receive(image.toString()::equals);
    }

    @Test
    public void editorChangeReachesTheViewsNode() throws Exception {
        // No session is started here; the change is applied straight through the handler.
        EditorActivity activity = resume();
        ViewNode label = handler.outer.environment.getBinding(activity.label);
        // One empty action aimed at the label's own view infos.
        ExperimentBundle change = new ExperimentBundle(Collections.<JsonEntity>singletonList(new ActionJson(new JSONObject())),
                label.getViewInfos());
        // The bundle list goes under one key from PopupManager's string table; the test needs only
        // that apply reads that key.
        handler.apply(new JSONObject().put(PopupManager.strings[3], ExperimentBundle.toJsonArray(Collections.singletonList(change))));
        // Runs what apply posted to the main thread before the node's state is checked.
        TestSdk.idle();
        assertFalse(label.getState().isEmpty());
    }

    @Test
    public void malformedCommandIsDroppedAndSessionEndStopsUriTracking() throws Exception {
        EditorActivity activity = startSession();
        // An empty command object leaves the label's node state empty, so the command is dropped.
        handler.apply(new JSONObject());
        TestSdk.idle();
        assertTrue(handler.outer.environment.getBinding(activity.label).getState().isEmpty());
        // After update ends the session, getDrawable gives null for the same URI.
        handler.update(new JSONObject());
        TestSdk.idle();
        assertNull(handler.outer.appHost.getDrawable(URI.create(sdk.server.url() + "/images/banner.png")));
    }

    private static EditorActivity resume() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(EditorActivity.class).setup().get();
    }

    /** Resumes an activity, waits for the dashboard channel's first message, and starts an editor session. */
    private EditorActivity startSession() throws Exception {
        EditorActivity activity = resume();
        // Any first message will do; it shows the channel is open before activate is sent.
        receive(json -> true);
        handler.activate(new JSONObject().put(ScreenshotReporter.SESSION_KEY, "editor-session"));
        TestSdk.idle();
        return activity;
    }

    /** Runs the main thread until a message that the stand-in received holds a matching value; returns it. */
    private Object receive(Predicate<Object> match) throws Exception {
        // Each round advances the main looper by 100 ms of Robolectric time and then waits up to
        // 20 ms of real time for one message, until 5 s of wall time pass. A message that does not
        // match is taken off the queue and is lost to later calls.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            JSONObject message = sdk.server.dashboard.next(20);
            Object found = message == null ? null : find(message, match);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no matching message reached the stand-in");
    }

    private static Object find(Object json, Predicate<Object> match) {
        // Depth-first: the value itself is tested before its children, and the first match in the
        // objects' key iteration order or in array order is returned; strings, numbers and null
        // end the descent.
        if (match.test(json)) {
            return json;
        }
        Object found = null;
        if (json instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) json).keys(); found == null && keys.hasNext(); ) {
                found = find(((JSONObject) json).opt(keys.next()), match);
            }
        } else if (json instanceof JSONArray) {
            for (int i = 0; found == null && i < ((JSONArray) json).length(); i++) {
                found = find(((JSONArray) json).opt(i), match);
            }
        }
        return found;
    }
}
