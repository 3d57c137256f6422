/*
 * Starts a full SDK through TestSdk for each test and checks the ApptimizeManager2 it exposes. The
 * tests check that it is the instance registered as Apptimize.manager, that tracked events and
 * numeric values reach the event queue, that attributes and the user id round-trip, and that
 * unknown properties are refused. Events reach the queue asynchronously, so waitForEvent polls it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** The SDK's start and its public jobs, through the ApptimizeManager2 that setup returns. */
@RunWith(RobolectricTestRunner.class)
public class SdkSetupTest {
    private TestSdk sdk;

    @Before
    public void start() throws Exception {
        sdk = TestSdk.start();
    }

    @After
    public void stop() throws Exception {
        sdk.stop();
    }

    @Test
    public void setupJoinsAndStartsTheParts() {
        assertSame(sdk.manager, Apptimize.manager);
        assertTrue(sdk.manager.isEnabled());
        assertSame(sdk.experiments(), sdk.manager.getDataStore());
        assertTrue(Apptimize.c.getSettings().isEnabled());
        // No config assigns "unassigned", so the caller's default comes back.
        assertEquals("d", sdk.manager.getVariable(ApptimizeVar.createString("unassigned", "d")));
    }

    @Test
    public void trackedEventsReachTheEventQueue() throws Exception {
        sdk.manager.trackEvent("checkout", EventType.NAMED, Collections.<String, Object>singletonMap("items", 3));
        // A stored numeric value also shows up in the event queue under its name.
        sdk.manager.putDouble("revenue", 2.5);
        assertTrue(waitForEvent("checkout"));
        assertTrue(waitForEvent("revenue"));
    }

    @Test
    public void attributesAndUserId() {
        sdk.manager.setAttribute(Attribute.CUSTOM, "plan", "gold");
        assertEquals(Collections.singletonMap("plan", "gold"), sdk.manager.getAttributes(Attribute.CUSTOM));
        // removeAttribute is given only the group, and afterwards the whole group reads empty.
        sdk.manager.removeAttribute(Attribute.CUSTOM);
        assertTrue(sdk.manager.getAttributes(Attribute.CUSTOM).isEmpty());

        sdk.manager.setUserId("user-1");
        assertEquals("user-1", sdk.manager.getUserId());
        // The device id stays the stored UUID from FileUtil after the user id is set.
        assertEquals(FileUtil.getUuid(), sdk.manager.getDeviceId());
    }

    @Test
    public void propertiesTheSdkDoesNotKnowAreRefused() {
        Properties properties = new Properties();
        properties.setProperty("unknownSetting", "1");
        try {
            // trimProperties throws ConfigException for a key it does not know; fail() catches the
            // case where it returns normally.
            ApptimizeManager2.trimProperties(properties);
            fail();
        } catch (ConfigException expected) {
        }
        // With no refresh interval set, getRefreshIntervalMs gives null rather than a default.
        assertNull(ApptimizeManager2.getRefreshIntervalMs(new Properties()));
    }

    private boolean waitForEvent(String name) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart (about 5 s); the name may match anywhere in an
        // event's JSON text.
        for (int i = 0; i < 50; i++) {
            List<JSONObject> pending = sdk.experiments().eventTracker.getPending();
            for (JSONObject event : pending) {
                if (event.toString().contains(name)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}
