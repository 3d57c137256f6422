/*
 * Starts the SDK, registers processed, test-run and enrollment listeners that log into heard, and
 * hands it one config from greetingConfig. Setup waits for the processed callback, so every test
 * runs against an already evaluated config. The tests then run code-block tests, read variables
 * and change the user id against that state. Each listener asserts that it is called on the main
 * looper thread.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The public jobs that need an evaluated config: code-block tests, variables, listeners, forced variants. */
@RunWith(RobolectricTestRunner.class)
public class PublicJobsTest {
    private TestSdk sdk;
    private final List<String> heard = new ArrayList<>();

    /**
     * One rule with one variant, v1 (id 21, test 2). Its entries are a String variable color with
     * value red and default blue, and a "test" entry for greeting naming method variation1.
     */
    static Experiment greetingConfig() {
        JSONObject variant = new JSONObject().put("id", 21).put("testId", 2).put("testName", "greeting").put("variantName", "v1")
                .put("entries", new JSONArray()
                        .put(new JSONObject().put("name", "color").put("type", "String").put("value", "red").put("defaultString", "blue"))
                        .put(new JSONObject().put("name", "greeting").put("type", "test").put("method", "variation1")));
        Rule rule = Rule.fromJson(new JSONObject().put("variants", new JSONArray().put(variant)), null);
        return new Experiment(4, "config", 100, Collections.<String>emptyList(), Arrays.asList("greeting"),
                ExperimentInfo.fromJson(new JSONObject(), null), Audience.fromJson(new JSONObject(), null),
                Arrays.asList(rule), Collections.<Record>emptyList(), Collections.<Style>emptyList(), Collections.<Action>emptyList());
    }

    @Before
    public void start() throws Exception {
        sdk = TestSdk.start();
        sdk.manager.addExperimentsProcessedListener(() -> hear("processed"));
        sdk.manager.addTestRunListener((info, first) -> hear("ran " + info.getTestName() + " " + first));
        sdk.manager.addEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                hear("enrolled " + info.getEnrolledVariantName());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                hear("unenrolled " + reason);
            }
        });
        // Hands the config to ExperimentManager in the same way a download result is recorded.
        sdk.experiments().recordEventWithoutFlag(greetingConfig(), "etag", "checksum");
        // Listener callbacks are posted to the main looper, which only runs when idled, so this
        // idles it between sleeps for up to about 5 s.
        for (int i = 0; i < 100 && !heard.contains("processed"); i++) {
            Thread.sleep(50);
            TestSdk.idle();
        }
    }

    @After
    public void stop() throws Exception {
        sdk.stop();
    }

    private void hear(String what) {
        // Fails if a listener is called off the main thread.
        assertTrue(Looper.getMainLooper().isCurrentThread());
        heard.add(what);
    }

    @Test
    public void aCodeBlockTestRunsTheEnrolledVariantAndRecordsIt() {
        ExampleApp.Greeting greeting = new ExampleApp.Greeting();
        // runNamedTest returns null and invokes the enrolled variant's method on the object; an
        // unknown test name falls back to the baseline.
        assertEquals(null, sdk.manager.runNamedTest("greeting", greeting));
        assertEquals("variant greeting", greeting.shown);
        // The test-run callback is posted to the main looper; its first-run flag prints as YES.
        TestSdk.idle();
        assertTrue(heard.toString(), heard.contains("ran greeting YES"));
        assertTrue(sdk.manager.getTestInfos().get("greeting").userHasParticipated());

        ExampleApp.Greeting other = new ExampleApp.Greeting();
        sdk.manager.runNamedTest("not-a-test", other);
        assertEquals("baseline greeting", other.shown);
    }

    @Test
    public void aVariableTakesItsAssignedValueUnlessItsTypeDoesNotMatch() throws Exception {
        // The assigned value red comes back only when the variable's name and default (blue) both
        // match the config's entry.
        assertEquals("red", sdk.manager.getVariable(ApptimizeVar.createString("color", "blue")));
        // With a different default (green), the caller's default is returned instead.
        assertEquals("green", sdk.manager.getVariable(ApptimizeVar.createString("color", "green")));
        // A type that does not match returns the caller's default, and a VARIABLE_MISMATCH event
        // is queued off the calling thread, so the queue is polled for up to 5 s.
        assertEquals(Integer.valueOf(7), sdk.manager.getVariable(ApptimizeVar.createInteger("color", 7)));
        for (int i = 0; i < 50 && !sdk.experiments().eventTracker.getPending().toString().contains("VARIABLE_MISMATCH"); i++) {
            Thread.sleep(100);
        }
        assertTrue(sdk.experiments().eventTracker.getPending().toString().contains("VARIABLE_MISMATCH"));
    }

    @Test
    public void listenersHearEvaluationAndANewUserIdUnenrolls() {
        assertTrue(heard.toString(), heard.contains("processed"));
        assertTrue(heard.toString(), heard.contains("enrolled v1"));
        // Only variant 21 has an enrollment time.
        assertEquals(Collections.singleton(21L), sdk.manager.getVariantsByTime().keySet());
        // A new user id unenrolls with reason CUSTOMER_USER_ID_CHANGED, which is heard after
        // idling the main looper.
        sdk.manager.setUserId("someone-else");
        TestSdk.idle();
        assertTrue(heard.toString(), heard.contains("unenrolled CUSTOMER_USER_ID_CHANGED"));
    }
}
