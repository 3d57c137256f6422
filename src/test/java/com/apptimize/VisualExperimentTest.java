/*
 * Tests visual experiments against a live Robolectric activity. run builds a one-experiment config
 * from ExperimentBundle changes and hands it to the started SDK's ExperimentManager, and await
 * polls the views until the change shows. Changes target views through ViewNode bindings from
 * PopupManager's environment, reached via the sync manager's MessageHandler. Screen bindings are
 * checked by counting TRACKING and TRACKING_END events in the pending queue, and popups by passing
 * show and dismiss calls to the popup hub by hand. Calling run with no bundles hands over a config
 * without visual changes, after which the tests expect the original view values.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Visual experiments: property changes applied to a live activity's views, and its screen bindings. */
@RunWith(RobolectricTestRunner.class)
public class VisualExperimentTest {
    /**
     * A text view and a two-item list inside a LinearLayout, whose default orientation is
     * horizontal; the restore checks rely on that default.
     */
    public static class Screen extends Activity {
        LinearLayout layout;
        TextView text;
        ListView list;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            layout = new LinearLayout(this);
            text = new TextView(this);
            text.setText("original");
            list = new ListView(this);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
            layout.addView(text);
            layout.addView(list);
            setContentView(layout);
        }
    }

    private TestSdk sdk;
    private PopupManager popups;
    private ActivityController<Screen> controller;
    private Screen screen;
    /**
     * Counts calls to run; each call's experiment and etag take the next number, starting at 1.
     */
    private int version;

    @Before
    public void start() throws Exception {
        sdk = TestSdk.start();
        popups = ((MessageHandler) sdk.manager.getSyncManager().commandHandler).outer;
        // setup takes the screen through create, start and resume before the SDK's posted work is
        // idled.
        controller = Robolectric.buildActivity(Screen.class).setup();
        screen = controller.get();
        TestSdk.idle();
    }

    @After
    public void stop() throws Exception {
        sdk.stop();
    }

    @Test
    public void viewsChangeWhileTheExperimentRunsAndReturnAfter() throws Exception {
        // The starting divider height is read so that the change and the restore can be checked
        // against it; a height of 1 should become 8, then 1 again.
        final int divider = screen.list.getDividerHeight();
        // Three changes in one experiment: the text, the orientation set to VERTICAL, and the
        // divider height plus 7.
        run(change(screen.text, "text", "changed"), change(screen.layout, "orientation", LinearLayout.VERTICAL),
                change(screen.list, "dividerHeight", divider + 7));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.text.getText().toString().equals("changed") && screen.list.getDividerHeight() == divider + 7
                        && screen.layout.getOrientation() == LinearLayout.VERTICAL;
            }
        });
        // A config with no bundles replaces the previous one, and the views must return to their
        // starting values.
        run();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.text.getText().toString().equals("original") && screen.list.getDividerHeight() == divider
                        && screen.layout.getOrientation() == LinearLayout.HORIZONTAL;
            }
        });
    }

    @Test
    public void theAppsOwnSetterCallIsOverriddenAndBecomesTheOriginal() throws Exception {
        run(change(screen.text, "text", "changed"));
        await(textIs("changed"));
        // The app sets its own text, and the test then passes the dispatcher the setter call that
        // a hook would report. The experiment's value is put back, and the app's text becomes the
        // value restored once the experiment ends.
        screen.text.setText("set by the app");
        popups.environment.dispatcher.onCall(TextView.class.getMethod("setText", CharSequence.class), screen.text,
                new Object[]{"set by the app"}, null);
        await(textIs("changed"));
        run();
        await(textIs("set by the app"));
    }

    private Callable<Boolean> textIs(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return screen.text.getText().toString().equals(text);
            }
        };
    }

    @Test
    public void theScreensBindingsAreSentOnResumeAndWithdrawnOnPause() throws Exception {
        List<AttributeSet> bindings = popups.getActivityData(screen).getBindings();
        // Once setup has resumed the screen, exactly one TRACKING event for its bindings is
        // queued.
        assertEquals(1, tracking("TRACKING", bindings));
        // Pausing queues one TRACKING_END for the same bindings.
        controller.pause();
        assertEquals(1, tracking("TRACKING_END", bindings));
    }

    @Test
    public void aPopupIsTrackedWhileShown() throws Exception {
        Dialog dialog = new Dialog(screen);
        dialog.setContentView(new TextView(screen));
        dialog.show();
        // The hooked show and dismiss calls, as DeviceHooks.dispatch hands them to the popup hub.
        popups.hub.onCall(Dialog.class.getMethod("show"), dialog, new Object[0], null);
        // After the hooked show, the dialog is the only tracked object.
        assertEquals(Collections.<Object>singletonList(dialog), popups.getTrackedObjects());
        List<AttributeSet> bindings = popups.getViewData(screen, new PopupView(dialog), null).getBindings();
        // With the blank key table the popup's binding equals the activity's, sent once on resume.
        assertEquals(2, tracking("TRACKING", bindings));
        // Dismiss is passed the same way; the dialog leaves the tracked list and one TRACKING_END
        // is queued.
        dialog.dismiss();
        popups.hub.onCall(Dialog.class.getMethod("dismiss"), dialog, new Object[0], null);
        assertEquals(Collections.emptyList(), popups.getTrackedObjects());
        assertEquals(1, tracking("TRACKING_END", bindings));
    }

    /** How many screen-view events of this type, for these bindings, the event queue holds. */
    private int tracking(String type, List<AttributeSet> bindings) throws Exception {
        // An event matches only if its screen field serializes to exactly the same JSON text as
        // these bindings.
        String screenJson = AttributeSet.toJsonArray(bindings).toString();
        int count = 0;
        for (JSONObject event : sdk.experiments().eventTracker.getPending()) {
            if (type.equals(event.optString("type")) && screenJson.equals(String.valueOf(event.opt("screen")))) {
                count++;
            }
        }
        return count;
    }

    private ExperimentBundle change(android.view.View view, String property, Object value) {
        JSONObject section = new JSONObject().put("", "").put(property, value);
        // getBinding is given the live view, so the view must belong to the resumed screen.
        return new ExperimentBundle(Collections.<JsonEntity>singletonList(new ActionJson(section)),
                popups.environment.getBinding(view).getViewInfos());
    }

    /** Hands a config whose one experiment has these visual changes to evaluation, as a download does. */
    private void run(ExperimentBundle... bundles) {
        SdkContext context = Apptimize.c;
        JSONObject none = new JSONObject();
        List<Style> styles = new ArrayList<>();
        for (ExperimentBundle bundle : bundles) {
            // Each bundle is wrapped in a Style whose info and audience are parsed from an empty
            // object.
            styles.add(new Style(ExperimentInfo.fromJson(none, context), Audience.fromJson(none, context), bundle));
        }
        // The version goes up on every call, so each config differs from the last; the second run
        // uses version 2 and etag-2.
        version++;
        // One experiment named visual, at 100, with one variant name v and no rules, records or
        // actions; only the styles vary between runs.
        Experiment experiment = new Experiment(version, "visual", 100, Collections.<String>emptyList(),
                Collections.singletonList("v"), ExperimentInfo.fromJson(none, context), Audience.fromJson(none, context),
                Collections.<Rule>emptyList(), Collections.<Record>emptyList(), styles, Collections.<Action>emptyList());
        // The etag follows the version, while the checksum stays fixed.
        sdk.experiments().recordEventWithoutFlag(experiment, "etag-" + version, "checksum");
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 100 rounds of a 50 ms sleep and a main-looper idle, about 5 s; the assert calls
        // the condition once more, so a change that lands after the last round still passes.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            TestSdk.idle();
        }
        assertEquals(true, done.call());
    }
}
