/*
 * Exercises VariableStore, EventTracker and EventTracker2 directly, on a Bootstrap storage created
 * fresh in a temporary folder for each test. Each test drives a store through its public calls and
 * reads the results back. The last test builds new instances on the same storage to show that what
 * was written is read again. The helpers build the minimal Variant and ExperimentSnapshot the
 * stores need, and read one metric out of a record's JSON.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stores that ExperimentManager is given, created on one storage as ComponentLoader creates them,
 * in a process without the service split: its ApptimizeManager is not initialized, so each published
 * change is applied and saved in this process, as the service process does.
 */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * A context built from three nulls is all that every store here is given.
     */
    private final SdkContext context = new SdkContext(null, null, null);
    private Bootstrap storage;

    @Before
    public void openStorage() {
        // A new folder per test, so no store sees data written by another test.
        storage = new Bootstrap(new File(folder.getRoot(), "live"));
    }

    @Test
    public void variableStoreKeepsItsVersionRules() throws Exception {
        VariableStore store = new VariableStore(storage, context);
        ConfigSnapshot active = ConfigSnapshot.fromConfig(variant(1));
        // One active snapshot for variant 1 under key 1, and a one-element list holding variant 2.
        store.updateState(Collections.singletonMap(1L, active), Collections.singletonList(ConfigSnapshot.fromConfig(variant(2))));
        // This state, taken before any metric is written, is applied back below.
        VariableState sent = store.getState();
        // Repeated setDoubleValue calls add up (2 + 3 gives 5), while setDoubleValueOverride
        // replaces (7 then 4 gives 4), as the two asserts on the active record show.
        store.setDoubleValue("clicks", 2);
        store.setDoubleValue("clicks", 3);
        store.setDoubleValueOverride("seconds", 7);
        store.setDoubleValueOverride("seconds", 4);
        assertEquals(5.0, metric(active, "clicks"), 0);
        assertEquals(4.0, metric(active, "seconds"), 0);

        // Applying the earlier state empties the variant list and records its version as the last
        // applied; the store's own version then lies above it.
        store.applyState(sent);
        assertEquals(Collections.emptyList(), store.getState().getVariants());
        assertEquals(sent.getVersion(), store.getLastVersion());
        long version = store.getState().getVersion();
        assertTrue(version > sent.getVersion());

        // A state one version older than the last applied is ignored, so neither the last version
        // nor the current one changes.
        store.applyState(new VariableState(Collections.<Long, ConfigSnapshot>emptyMap(),
                Collections.singletonList(active), sent.getVersion() - 1));
        assertEquals(sent.getVersion(), store.getLastVersion());
        assertEquals(version, store.getState().getVersion());
        try {
            // A version of -1 is not ignored like an older one but rejected with
            // IllegalStateException.
            store.applyState(new VariableState(Collections.<Long, ConfigSnapshot>emptyMap(), Collections.<ConfigSnapshot>emptyList(), -1));
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void enrollmentTrackerRecordsEndsAndRanges() {
        EventTracker tracker = new EventTracker(storage, context);
        // Tracking {1,2} and then {2} leaves {1} in the snapshot, and tracking {1} next leaves
        // {2}: the snapshot holds the ids in the previous event that are missing from the latest
        // one.
        tracker.trackEvent(snapshot(1L, 2L));
        tracker.trackEvent(snapshot(2L));
        assertEquals(Collections.singleton(1L), tracker.getSnapshot().keySet());
        tracker.trackEvent(snapshot(1L));
        assertEquals(Collections.singleton(2L), tracker.getSnapshot().keySet());

        // checkRange is true the first time for an id and value, false for the same pair again,
        // and true again for a new value (50, then 60).
        assertTrue(tracker.checkRange(1L, 50));
        assertFalse(tracker.checkRange(1L, 50));
        assertTrue(tracker.checkRange(1L, 60));
        // Only ids passed to checkRange count as recorded; id 2 was only tracked.
        assertTrue(tracker.isRecorded(1L));
        assertFalse(tracker.isRecorded(2L));
    }

    @Test
    public void stateComesBackInANewInstanceOnTheSameStorage() {
        // Written by one EventTracker2 instance and read by another below.
        new EventTracker2(storage, context).storeEvent(Attribute.CUSTOM, Collections.<String, Object>singletonMap("plan", "gold"));
        EventTracker tracker = new EventTracker(storage, context);
        // Tracking {1} and then an empty set leaves 1 in the snapshot; checkRange marks 2 as
        // recorded.
        tracker.trackEvent(snapshot(1L));
        tracker.trackEvent(snapshot());
        tracker.checkRange(2L, 50);
        VariableStore results = new VariableStore(storage, context);
        // updateState with two nulls, then version 1 applied, then stop, all before the new
        // instance reads the storage.
        results.updateState(null, null);
        results.applyState(new VariableState(Collections.<Long, ConfigSnapshot>emptyMap(), Collections.<ConfigSnapshot>emptyList(), 1));
        results.stop();

        assertEquals(Collections.singletonMap("plan", "gold"), new EventTracker2(storage, context).getAllEvents());
        EventTracker trackerAgain = new EventTracker(storage, context);
        assertEquals(Collections.singleton(1L), trackerAgain.getSnapshot().keySet());
        assertTrue(trackerAgain.isRecorded(2L));
        VariableStore resultsAgain = new VariableStore(storage, context);
        // Both the current version and the last applied one come back as 1.
        assertEquals(1, resultsAgain.getState().getVersion());
        assertEquals(1, resultsAgain.getLastVersion());
    }

    private Variant variant(long id) throws Exception {
        // The smallest variant JSON used here: an id plus testId 10.
        return Variant.fromJson(new JSONObject().put("id", id).put("testId", 10), context);
    }

    private static double metric(ConfigSnapshot record, String name) throws Exception {
        // Reads the metric from the record's JSON under values; a name that is not there throws
        // JSONException.
        return record.metrics.toJson().getJSONObject("values").getDouble(name);
    }

    /**
     * Only the enrolled ids vary; the PendingEvent and every other part are fixed, and with no
     * arguments the id set is empty.
     */
    private static ExperimentSnapshot snapshot(Long... enrolled) {
        PendingEvent config = new PendingEvent("key", "label", null, 0, new Experiment(), Collections.<Long>emptySet(), null, true);
        return new ExperimentSnapshot(config, Collections.<String, ExperimentValue>emptyMap(), Collections.<String, ExperimentValue>emptyMap(),
                Collections.<String, Long>emptyMap(), new HashSet<Long>(Arrays.asList(enrolled)), Collections.<String>emptySet(),
                Collections.<ExperimentBundle>emptyList());
    }
}
