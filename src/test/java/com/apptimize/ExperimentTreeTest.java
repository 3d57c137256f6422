/*
 * Tests several parts of the experiment tree. An Experiment is built from a round-tripped rule, a
 * record and a style, then enrolled into, forced and queried for lookups, overrides and items.
 * AttributeSet matching must count the keys that match and give -1 on a mismatch. The TextView
 * "ellipsize" property must convert between ordinals and TruncateAt and reject an unknown number.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.text.TextUtils;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** The experiment tree and its queries, attribute matching, and the view-property converters. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentTreeTest {
    /**
     * Builds the JSON of a variant of test 1, "greeting", with the given id and name.
     */
    static JSONObject variant(long id, String name) {
        return new JSONObject().put("id", id).put("testId", 1).put("testName", "greeting").put("variantName", name);
    }

    @Test
    public void theSdkFindsAndListsTheVariantsOfAnExperimentTree() throws Exception {
        Rule written = Rule.fromJson(new JSONObject().put("variants", new JSONArray().put(variant(11, "a")).put(variant(12, "b"))), null);
        // Parsing written.toJson() again checks that a rule survives serialisation.
        Rule rule = Rule.fromJson(written.toJson(), null);
        Record record = new Record(ExperimentInfo.fromJson(new JSONObject(), null), Audience.fromJson(new JSONObject(), null),
                "", 5L, Collections.<Action3>emptyList());
        ExperimentBundle bundle = new ExperimentBundle(Collections.<JsonEntity>emptyList(),
                Collections.singletonList(new AttributeSet(Collections.<String, Object>singletonMap("class", "Button"))));
        Style style = Style.fromJson(new JSONObject().put("bundle", bundle.toJson()), null);
        Experiment experiment = new Experiment(4, "config", 100, Collections.<String>emptyList(), Arrays.asList("greeting"),
                ExperimentInfo.fromJson(new JSONObject(), null), Audience.fromJson(new JSONObject(), null),
                Arrays.asList(rule), Arrays.asList(record), Arrays.asList(style), Collections.<Action>emptyList());

        TestSdk sdk = TestSdk.start();
        sdk.experiments().recordEvent(experiment, "", "", true);
        // Both variants must appear among the enrollment keys after recordEvent with its last
        // argument true.
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L)), sdk.experiments().getEnrollmentData().keySet());
        // Forcing 12 must make the test report variant "b".
        sdk.experiments().addForcedId(12L);
        assertEquals("b", sdk.manager.getTestInfos().get("greeting").getEnrolledVariantName());
        sdk.stop();

        // These queries run after stop on the experiment object alone; an absent id gives null.
        assertNull(experiment.findById(13));
        assertEquals(3, experiment.collectOverrides().size());
        assertEquals(bundle.entries, experiment.collectItems().get(0).entries);
    }

    @Test
    public void attributeSetsCountTheirMatchesAndRefuseAMismatch() {
        Map<String, Object> view = new HashMap<>();
        view.put("class", "Button");
        // The view holds index as 2.0, while the selector below uses the int 2, and this still
        // counts as a match; "id" exists only on the view side.
        view.put("index", 2.0);
        view.put("id", 5);
        AttributeSet selector = new AttributeSet(new JSONObject().put("class", "Button").put("index", 2));
        AttributeSet viewSet = new AttributeSet(new AttributeSet(view).toJson());
        // The selector's two keys both match, giving 2. In reverse, the view set's extra "id" key
        // finds nothing in the selector, giving -1.
        assertEquals(2, selector.countMatches(viewSet, new DefaultOptions()));
        assertEquals(-1, viewSet.countMatches(selector, new DefaultOptions()));
        // A different class must give -1 even though the index still matches.
        view.put("class", "TextView");
        assertEquals(-1, selector.countMatches(new AttributeSet(view), new DefaultOptions()));
    }

    @Test
    public void aViewPropertyConvertsBothWaysAndRefusesANumberItDoesNotKnow() throws Exception {
        ModuleRegistry registry = new ModuleRegistry();
        TextModule.register(registry);
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        @SuppressWarnings("unchecked")
        ViewProperty<TextView, Object, Object> ellipsize =
                (ViewProperty<TextView, Object, Object>) registry.findProperty(view, "ellipsize");
        // The property takes the ordinal int and sets the matching TruncateAt; getValue maps it
        // back to the same ordinal.
        ellipsize.setValue(view, TextUtils.TruncateAt.MARQUEE.ordinal());
        assertEquals(TextUtils.TruncateAt.MARQUEE, view.getEllipsize());
        assertEquals(TextUtils.TruncateAt.MARQUEE.ordinal(), ellipsize.getValue(view));
        try {
            // 7 lies beyond TruncateAt's ordinals, so setValue must throw JSONException and leave
            // MARQUEE in place.
            ellipsize.setValue(view, 7);
            fail();
        } catch (JSONException expected) {
            assertEquals(TextUtils.TruncateAt.MARQUEE, view.getEllipsize());
        }
    }
}
