/*
 * Runs the SDK's startup checks end to end in Robolectric: each test starts a TestSdk, or builds
 * one and calls setup itself, and steers the checks through stored preferences, FileUtil's device
 * uuid and config served by the local server. The tests share KeyValueStorage's preferences, so
 * savePreferences copies them before each test and restore stops the SDK and writes the copy back
 * after it. Asynchronous outcomes are polled with within5s. Queued ERROR events are counted by
 * reported, which reads the pending queue of the started SDK's event tracker.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

/** The checks that the SDK's start runs: kill switch, developer-device check, startup report, stall watchdog. */
@RunWith(RobolectricTestRunner.class)
public class StartupChecksTest {
    /**
     * Robolectric's application; every preference read and every EventSink built here uses it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy of the whole preference map taken before each test; only restore reads it.
     */
    private final Map<String, Object> savedPreferences = new HashMap<>();
    /**
     * Stays null until a test assigns it, which tells restore whether there is an SDK to stop.
     */
    private TestSdk sdk;

    // The SDK's hidden preference keys collapse to one blank key here, so each test puts back what it changed.
    @Before
    public void savePreferences() {
        KeyValueStorage.getInstance().initialize(app);
        // putAll copies the entries into this map, so the SDK's later writes cannot change the
        // copy.
        savedPreferences.putAll(KeyValueStorage.getInstance().prefs(app).getAll());
    }

    @After
    public void restore() throws Exception {
        // A test that fails before assigning sdk leaves nothing to stop.
        if (sdk != null) {
            sdk.stop();
        }
        // The SDK is stopped first, so this rewrite is the last change to the preferences. On
        // commit, clear takes effect before the puts, which drops every key added during the test
        // and writes back only the saved ones.
        SharedPreferences.Editor editor = KeyValueStorage.getInstance().prefs(app).edit().clear();
        for (Map.Entry<String, Object> entry : savedPreferences.entrySet()) {
            // Only Boolean and Long keep their type; every other saved value is written back as
            // its String.valueOf text.
            if (entry.getValue() instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else if (entry.getValue() instanceof Long) {
                editor.putLong(entry.getKey(), (Long) entry.getValue());
            } else {
                editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // commit writes synchronously, so the next test's savePreferences reads the restored map.
        editor.commit();
    }

    /** A key of EventSink's own table, read as the code holds it. */
    private static String eventSinkKey(int index) throws Exception {
        // Reads EventSink's private static table by reflection, so the tests use whatever key text
        // the class holds rather than copying it.
        Field table = EventSink.class.getDeclaredField("STRINGS");
        table.setAccessible(true);
        // The null receiver works because the field is static; an index past the table's end
        // throws.
        return ((String[]) table.get(null))[index];
    }

    /** The queued ERROR events that carry the code. */
    private int reported(ErrorCode code) {
        int count = 0;
        // Counts every pending event, including reports queued before the test acted, so callers
        // compare against a count taken first.
        for (JSONObject event : sdk.experiments().eventTracker.getPending()) {
            if (EventType.ERROR.name().equals(event.optString("eventType"))
                    && code.name().equals(event.optJSONObject("data").optString(ErrorReporter.CODE))) {
                count++;
            }
        }
        return count;
    }

    private static boolean within5s(Callable<Boolean> condition) throws Exception {
        // Checks every 20 ms for up to 5 s of wall time; the call after the loop gives a condition
        // that turns true right at the deadline one last chance.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.call()) {
                return true;
            }
        }
        return condition.call();
    }

    @Test
    public void deviceInTheExcludedSetStartsDisabled() throws Exception {
        // The set that EventSink reads at setup; a leftover cache file cannot fill it here (readCache's charset is blank).
        KeyValueStorage.getInstance().putString(app, eventSinkKey(8), new JSONArray().put(FileUtil.getUuid()).toString());
        // The set is written before the start, so the check made during setup finds this device's
        // uuid in it.
        sdk = TestSdk.start();
        assertFalse(Apptimize.c.getSettings().isEnabled());
        // the report is logged; its event is dropped, as the disabled SDK stops its queue at once
        boolean reportedDisabled = false;
        // Any captured log message that begins with the DISABLED event name counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            reportedDisabled |= item.msg.startsWith(EventType.DISABLED.name());
        }
        assertTrue(reportedDisabled);
    }

    @Test
    public void remoteListTurnsOnDiagnosticLogsForThisDevice() throws Exception {
        sdk = TestSdk.start();
        // A new sink, separate from the one inside the started SDK, so only applyRemote below
        // changes its state.
        EventSink sink = new EventSink(app, Apptimize.c, true, false);
        assertFalse(sink.log(ApptimizeOptions.LogLevel.INFO, "T", "before"));
        assertTrue(sink.shouldSend());
        // One of EventSink's keys maps to an array holding this device's uuid; after applying it,
        // the sink is enabled, log returns true and shouldSend turns false.
        sink.applyRemote(new JSONObject().put(eventSinkKey(29), new JSONArray().put(FileUtil.getUuid())));
        assertTrue(sink.isEnabled());
        assertTrue(sink.log(ApptimizeOptions.LogLevel.WARNING, "T", "after"));
        assertFalse(sink.shouldSend());
    }

    @Test
    public void downloadedDeviceSetReachesTheKillSwitch() throws Exception {
        // Built without setup, so the server's config is in place before the SDK's first request.
        final TestSdk pending = new TestSdk();
        pending.server.setConfig(new JSONObject().put(eventSinkKey(29), new JSONArray().put(FileUtil.getUuid())).toString());
        // Assigned before setup, so restore still stops it if setup or the wait fails.
        sdk = pending;
        sdk.setup();
        // applyRemote saves the set that turns this device's logs on; the next start's kill switch reads it
        assertTrue(within5s(() -> String.valueOf(KeyValueStorage.getInstance().getString(app, eventSinkKey(28), null))
                .contains(FileUtil.getUuid())));
        // No applyRemote runs on this sink, so its enabled state can only come from the stored
        // set.
        assertTrue(new EventSink(app, Apptimize.c, true, false).isEnabled());
    }

    @Test
    public void developerDeviceAnswerStoresTheDisabledFlagAndTheNextStartRuns() throws Exception {
        // A fixed 16-digit hex id; its first 12 characters become part of the device name below.
        String deviceId = "0123456789abcdef";
        // Robolectric's secure settings return this value as ANDROID_ID for the rest of the test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        final Properties none = new Properties();
        final TestSdk pending = new TestSdk();
        // The server knows the device before setup, so the check made at start finds it.
        pending.server.registerDevice(deviceId);
        pending.options.setDeviceName("Test phone " + deviceId.substring(0, 12));
        Callable<Boolean> flagStored = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Builds a new DeveloperModeCheck on each call, so isBlocked reflects what is
                // stored at that moment.
                return new DeveloperModeCheck(app, Apptimize.c, "test-app-key", null, null, pending.options, none).isBlocked();
            }
        };
        // The flag is not stored before setup, so the wait below shows that the start stored it.
        assertFalse(flagStored.call());
        sdk = pending;
        sdk.setup();
        assertTrue(within5s(flagStored));
        // the app's next process: FileUtil's in-memory id is gone, and the id's hidden key holds the flag
        sdk.stop();
        // Clearing FileUtil's static uuid by reflection stops the next start from reusing the id
        // held in memory.
        Field uuid = FileUtil.class.getDeclaredField("uuid");
        uuid.setAccessible(true);
        uuid.set(null, null);
        sdk = TestSdk.start();
        // The second start finds the stored flag and still ends enabled.
        assertTrue(Apptimize.c.getSettings().isEnabled());
    }

    @Test
    public void startupReportWaitsForBothInputs() throws Exception {
        sdk = TestSdk.start();
        // The started SDK may already have queued its own report, so later counts are relative to
        // this one.
        final int before = reported(ErrorCode.CONFIG_STATE);
        ConfigState report = new ConfigState();
        // Only the timestamp is given, so nothing may be reported yet.
        report.updateTimestamp(1L);
        // Waiting for an empty task on WORKER lets work already on that executor run before the
        // count is checked.
        BackgroundExecutors.WORKER.submit(() -> { }).get();
        assertEquals(before, reported(ErrorCode.CONFIG_STATE));
        // The second input completes this report, and exactly one more CONFIG_STATE event is
        // expected.
        report.update(2L, 3L, true, false);
        assertTrue(within5s(() -> reported(ErrorCode.CONFIG_STATE) == before + 1));
        // the start's own report got its settings at setup; processed experiments give its timestamp
        sdk.experiments().notifyProcessedListeners();
        // Runs what notifyProcessedListeners posted to the main thread before polling for the
        // second report.
        TestSdk.idle();
        assertTrue(within5s(() -> reported(ErrorCode.CONFIG_STATE) == before + 2));
    }

    @Test
    public void pausedMainLooperIsReportedAsAStall() throws Exception {
        sdk = TestSdk.start();
        // A new watchdog on the started SDK's sync manager, with 100 as its second argument; the
        // main looper is never idled during the wait, so whatever the watchdog posts there cannot
        // run.
        PollThread watchdog = new PollThread(sdk.manager.getSyncManager(), 100);
        // As a daemon, a watchdog that never ends cannot keep the JVM alive.
        watchdog.setDaemon(true);
        watchdog.start();
        assertTrue(within5s(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reported(ErrorCode.STALL_REPORT) > 0;
            }
        }));
        // Waits up to 1 s; the thread must have ended on its own after reporting the stall.
        watchdog.join(1000);
        assertFalse(watchdog.isAlive());
    }
}
