/*
 * Checks end to end that events logged through ExperimentManager reach the /sync endpoint of
 * TestSdk's server in the right order and form. handConfig gives the SDK a config listing sync
 * server URLs, which sync rounds need before they can send. uploaded then repeatedly idles the
 * main looper, requests a sync round, and rebuilds the full list of uploaded events from every
 * /sync body received so far until a predicate matches. The tests inspect sequence numbers,
 * timestamps, key-change, limit, response and backfill events, restart, and an unreachable server.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Server sync: the event log's events reach the server stand-in through the SDK's own sync rounds. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    private TestSdk sdk;

    /**
     * sdk stays null when a test fails before starting it.
     */
    @After
    public void stop() throws Exception {
        if (sdk != null) {
            sdk.stop();
        }
    }

    @Test
    public void trackedEventsArriveInSequenceAndAreNotSentAgain() throws Exception {
        ExperimentManager experiments = startWithConfig();
        experiments.trackEventByName("first");
        experiments.trackEventByName("second");
        // Waits for the RESPONSE event, which carries the first and last sequence of a delivered
        // batch.
        List<JSONObject> events = uploaded(sdk, e -> type(e).equals("RESPONSE"));

        assertTrue(indexOf(events, "first") < indexOf(events, "second"));
        // Across all uploads, each sequence is exactly one more than the one before it and
        // timestamps strictly increase, even across batch boundaries.
        for (int i = 1; i < events.size(); i++) {
            assertEquals(EventJson.getSequence(events.get(i - 1)) + 1, EventJson.getSequence(events.get(i)));
            assertTrue(EventJson.getTimestamp(events.get(i - 1)) < EventJson.getTimestamp(events.get(i)));
        }
        JSONArray firstBatch = new JSONArray();
        // Takes the first /sync body with a non-empty events array.
        for (String body : sdk.server.received("/sync")) {
            if (firstBatch.length() == 0) {
                // a round before the first event posts only the SDK's state
                firstBatch = new JSONObject(body).getJSONArray("events");
            }
        }
        JSONObject response = find(events, "RESPONSE");
        // For example, a first batch holding sequences 1 to 3 must give firstSequence 1 and
        // lastSequence 3.
        assertEquals(EventJson.getSequence(firstBatch.getJSONObject(0)), response.getLong("firstSequence"));
        assertEquals(EventJson.getSequence(firstBatch.getJSONObject(firstBatch.length() - 1)), response.getLong("lastSequence"));
    }

    @Test
    public void userKeyChangeArrivesAsItsTwoEvents() throws Exception {
        ExperimentManager experiments = startWithConfig();
        experiments.setUserId("user-1");
        experiments.trackEventByName("after");
        List<JSONObject> events = uploaded(sdk, e -> "after".equals(e.optString("name")));

        // The key change arrives as a KEY_CHANGE event with no key, then a KEY_LOG event with the
        // new id, and later events carry the new key.
        int change = indexOf(events, "KEY_CHANGE");
        assertNull(EventJson.getKey(events.get(change)));
        assertEquals("KEY_LOG", type(events.get(change + 1)));
        assertEquals("user-1", EventJson.getKey(events.get(change + 1)));
        assertEquals("user-1", EventJson.getKey(events.get(indexOf(events, "after"))));
    }

    @Test
    public void configIsAskedOfTheServersInTheSettings() throws Exception {
        sdk = TestSdk.start();
        for (int i = 0; i < 100 && sdk.server.received("/config").isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The config request body carries the app key from TestSdk's settings, form-encoded.
        assertEquals("appKey=test-app-key", sdk.server.received("/config").get(0));
    }

    @Test
    public void logContinuesItsSequenceAfterRestart() throws Exception {
        startWithConfig().trackEventByName("before");
        long before = EventJson.getSequence(find(uploaded(sdk, e -> "before".equals(e.optString("name"))), "before"));

        // Disabling and setting up again reopens the stored event log, so the new event's sequence
        // continues past the earlier one.
        Apptimize.disable();
        sdk.setup();
        handConfig(sdk.experiments(), sdk.server.url());
        sdk.experiments().trackEventByName("restarted");
        List<JSONObject> events = uploaded(sdk, e -> "restarted".equals(e.optString("name")));
        assertTrue(EventJson.getSequence(find(events, "restarted")) > before);
        // uploaded collects every body, so an event may appear more than once, but one sequence
        // must always map to identical content.
        Map<Long, String> bySequence = new HashMap<>();
        for (JSONObject event : events) {
            String other = bySequence.put(EventJson.getSequence(event), event.toString());
            assertTrue(other == null || other.equals(event.toString()));
        }
    }

    @Test
    public void fullLogRecordsOneLimitEventAndTakesEventsAgainOnceDelivered() throws Exception {
        sdk = TestSdk.start();
        ExperimentManager experiments = sdk.experiments();
        // 1005 events are logged before any config exists, so none can be sent and the log reaches
        // its cap: one LIMIT event at sequence 1000, with e1004 never stored.
        for (int i = 0; i < 1005; i++) {
            experiments.eventTracker.trackEvent("e" + i, EventType.NAMED, Collections.<String, Object>emptyMap());
        }
        handConfig(experiments, sdk.server.url());
        List<JSONObject> events = uploaded(sdk, e -> type(e).equals("LIMIT"));
        JSONObject limit = find(events, "LIMIT");
        assertEquals(1000, EventJson.getSequence(limit));
        assertEquals(999, limit.getInt("count"));
        assertEquals(-1, indexOf(events, "e1004"));
        // Waits until events past the LIMIT event are delivered, which frees room in the log.
        uploaded(sdk, e -> EventJson.getSequence(e) > 1000);

        experiments.trackEventByName("after the cap");
        events = uploaded(sdk, e -> "after the cap".equals(e.optString("name")));
        // Events are taken again after the cap, yet the whole upload still holds only one LIMIT
        // event.
        assertEquals(1, events.stream().filter(e -> type(e).equals("LIMIT")).count());
    }

    @Test
    public void eventMoreThanAMinuteBehindTheLogGetsOneBackfillGap() throws Exception {
        // Seeds the database before the SDK opens it with one event at sequence 5, stamped 120000
        // ms (two minutes) ahead of now.
        long ahead = System.currentTimeMillis() + 120000;
        EventDatabase database = new EventDatabase(RuntimeEnvironment.getApplication());
        BatchStore store = database.batchStore();
        store.add(new DataEvent(EventType2.EVENT).setSequence(5).setTime(ahead).build().toJson());
        store.markSuccessful();
        store.close();
        database.close();

        startWithConfig().trackEventByName("late");
        List<JSONObject> events = uploaded(sdk, e -> "late".equals(e.optString("name")));
        // The seeded event goes out first, then one BACKFILL event at sequence 6, then "late" with
        // its earlier real time.
        assertEquals(ahead, EventJson.getTimestamp(events.get(0)));
        assertEquals("BACKFILL", type(events.get(1)));
        assertEquals(6, EventJson.getSequence(events.get(1)));
        assertEquals(1, events.stream().filter(e -> type(e).equals("BACKFILL")).count());
        assertTrue(EventJson.getTimestamp(find(events, "late")) < ahead);
    }

    @Test
    public void eventsWaitForAServerThatAnswers() throws Exception {
        sdk = TestSdk.start();
        ExperimentManager experiments = sdk.experiments();
        // Port 0 picks a free local port, and closing the socket at once leaves a URL where
        // connections are refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String silent = "http://127.0.0.1:" + socket.getLocalPort();
        socket.close();
        handConfig(experiments, silent);
        experiments.trackEventByName("kept");
        experiments.refreshExperimentsFromServer();
        // The config lists only the refused server, so nothing reaches TestSdk's server.
        assertTrue(sdk.server.received("/sync").isEmpty());

        handConfig(experiments, silent, sdk.server.url());
        // With the refused server first and the live one second, the event kept in the log is
        // still delivered.
        assertFalse(uploaded(sdk, e -> "kept".equals(e.optString("name"))).isEmpty());
    }

    private ExperimentManager startWithConfig() throws Exception {
        sdk = TestSdk.start();
        handConfig(sdk.experiments(), sdk.server.url());
        return sdk.experiments();
    }

    /**
     * Hands the SDK a config naming these sync servers, the way a download does. A downloaded config can't
     * be parsed here (Experiment.fromJson reads all its values under one blank key), so it is built with
     * the constructor that fromJson ends in.
     */
    private static void handConfig(ExperimentManager experiments, String... servers) throws Exception {
        // getDeclaredConstructor needs the exact parameter types; the eleven must line up with the
        // arguments passed to newInstance below.
        Constructor<Experiment> constructor = Experiment.class.getDeclaredConstructor(int.class, String.class, int.class,
                List.class, List.class, ExperimentInfo.class, Audience.class, List.class, List.class, List.class, List.class);
        constructor.setAccessible(true);
        JSONObject none = new JSONObject();
        List<Object> empty = Collections.emptyList();
        // servers become the config's list of sync servers.
        experiments.recordEventWithoutFlag(constructor.newInstance(4, "app", 100, Arrays.asList(servers),
                Collections.singletonList("all"), ExperimentInfo.fromJson(none, Apptimize.c), Audience.fromJson(none, Apptimize.c),
                empty, empty, empty, empty), "etag", "checksum");
    }

    /** The events that the stand-in received, in the order they came, once one of them matches (up to 10 s). */
    private static List<JSONObject> uploaded(TestSdk sdk, Predicate<JSONObject> until) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // 200 tries with 50 ms sleeps (about 10 s); events is rebuilt from scratch each try
        // because received returns every body so far.
        for (int tries = 0; tries < 200; tries++) {
            TestSdk.idle();
            // Asks for a sync round now, so progress does not wait on when rounds would otherwise
            // run.
            sdk.experiments().syncClient.requestSync();
            events.clear();
            for (String body : sdk.server.received("/sync")) {
                JSONArray batch = new JSONObject(body).getJSONArray("events");
                for (int i = 0; i < batch.length(); i++) {
                    events.add(batch.getJSONObject(i));
                }
            }
            if (events.stream().anyMatch(until)) {
                return events;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not uploaded: " + events);
    }

    private static String type(JSONObject event) {
        return event.optString("type");
    }

    /**
     * Matches on either the name or the type field and returns -1 when absent, which makes find
     * throw IndexOutOfBoundsException.
     */
    private static int indexOf(List<JSONObject> events, String nameOrType) {
        for (int i = 0; i < events.size(); i++) {
            if (nameOrType.equals(events.get(i).optString("name")) || nameOrType.equals(type(events.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject find(List<JSONObject> events, String name) {
        return events.get(indexOf(events, name));
    }
}
