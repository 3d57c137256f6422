/*
 * Tests the dashboard channel of SyncManager against the server's dashboard queue. It checks four
 * things: the first message after a resume holds the registered variables; a message from the
 * dashboard reaches the command handler; sent results arrive as VariantJson; and a message that is
 * no known command makes the channel reconnect and send the same first message again. resume
 * builds an activity so the lifecycle opens the channel, and received waits up to 5 s and fails on
 * null.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The dashboard channel: SyncManager's EventQueue against the dashboard stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private TestSdk sdk;
    private SyncManager channel;

    @Before
    public void start() throws Exception {
        sdk = TestSdk.start();
        channel = sdk.manager.getSyncManager();
    }

    @After
    public void stop() throws Exception {
        sdk.stop();
    }

    /** Resumes the app, so that the lifecycle starts the channel, and returns its first message. */
    private JSONObject resume() throws Exception {
        // setup drives the activity through create, start and resume, which is what lets the
        // lifecycle start the channel.
        Robolectric.buildActivity(Activity.class).setup();
        TestSdk.idle();
        return received();
    }

    private JSONObject received() throws Exception {
        JSONObject message = sdk.server.dashboard.next(5000);
        assertNotNull(message);
        return message;
    }

    /** The one value of a message whose keys are hidden. */
    private static Object valueOf(JSONObject message) {
        // Takes the first key the iterator yields, so it relies on the message holding a single
        // key; an empty message would throw NoSuchElementException.
        return message.get(message.keys().next());
    }

    private static boolean contains(JSONArray array, JSONObject item) {
        for (int i = 0; i < array.length(); i++) {
            // JSONObject has no value equality, so items are compared by toString, which needs
            // both to serialise their keys in the same order.
            if (array.getJSONObject(i).toString().equals(item.toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectsOnResumeAndHoldsTheTimeUntilTheDashboardIsReady() throws Exception {
        ApptimizeVar<String> color = ApptimizeVar.createString("dashboardColor", "green");
        // On connecting the channel queues the current time first, then sends the variables: the time is held.
        JSONArray variables = (JSONArray) valueOf(resume());
        assertTrue(contains(variables, new VariableJson(channel, color, VariableAccessor.getType(color), VariableAccessor.getDefaultValue(color))));
    }

    @Test
    public void commandFromTheDashboardReachesItsHandler() throws Exception {
        final CountDownLatch handled = new CountDownLatch(1);
        // The handler is built with null, and onUpdated only counts the latch down, so the test
        // sees just that the command arrived.
        channel.setCommandHandler(new MessageHandler(null) {
            @Override
            public void onUpdated() {
                handled.countDown();
            }
        });
        resume();
        // An empty JSON object is sent; the test expects even that to reach onUpdated within 5 s.
        sdk.server.dashboard.send(new JSONObject());
        assertTrue(handled.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void resultsReachTheDashboardAsJson() throws Exception {
        resume();
        Record record = new Record(ExperimentInfo.fromJson(new JSONObject(), Apptimize.c), Audience.fromJson(new JSONObject(), Apptimize.c),
                "", 7L, Collections.<Action3>emptyList());
        ConfigSnapshot2 state = sdk.experiments().buildUserState();
        channel.sendResults(Collections.<Reportable>singletonList(record), state);
        // sendEvent wraps the results in an event message.
        JSONArray results = (JSONArray) valueOf((JSONObject) valueOf(received()));
        assertEquals(new VariantJson(channel, 7L, record, state).toString(), results.getJSONObject(0).toString());
    }

    @Test
    public void messageThatIsNoCommandResetsTheChannel() throws Exception {
        JSONObject variables = resume();
        // The SDK's own message sent back is no command that it knows: it closes the channel and connects again.
        sdk.server.dashboard.send(variables);
        // After the reset, the first message of the new connection must equal the first one sent,
        // since the variables have not changed.
        assertEquals(variables.toString(), received().toString());
    }
}
