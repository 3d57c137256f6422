/*
 * Exercises DeviceHooks: its install steps, listener dispatch, replacements, run modes, and the
 * rollout and device gates in front of the engine load, with HookEngineStandIn invoking hooked
 * methods. DeviceHooks, HookInstaller and HookEngineStandIn keep their state in static fields, so
 * each test first resets those fields reflectively. handEngine then plants the state an engine
 * load leaves behind, letting install go on to its later steps. Calls are observed through
 * recorder, which logs what each hooked call saw.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The method hooks (DeviceHooks) with HookEngineStandIn in place of the device's engine. The blank string
 * table keeps install from finishing on a JVM (the self-test looks its calendar methods up by blank names),
 * so these tests follow each step as far as it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MethodHooksTest {
    /**
     * Rollout samples: per the assertions below, LOW_SAMPLE falls inside the rollout and
     * HIGH_SAMPLE outside it.
     */
    private static final String LOW_SAMPLE = "00000000-0000-0000-0000-000000000000";
    private static final String HIGH_SAMPLE = "00000000-0000-0000-0000-00000fffffff";

    private final Application app = RuntimeEnvironment.getApplication();
    private SdkContext sdk;
    private Method concat;
    /**
     * Each entry holds the method, the receiver, the first argument, the result, and whether
     * DeviceHooks had pending items during the call.
     */
    private final List<Object[]> calls = new ArrayList<Object[]>();
    private final MethodHookListener recorder = new MethodHookListener() {
        @Override
        public void onCall(Method method, Object receiver, Object[] args, Object result) {
            calls.add(new Object[] {method, receiver, args[0], result, DeviceHooks.hasPendingItems()});
        }
    };

    @Before
    public void resetHooks() throws Exception {
        // Static state would otherwise carry over between tests in one JVM: booleans go to false,
        // maps and collections are emptied, and Method, Class and HookHandler references are
        // nulled. Static fields of other types are left as they are.
        for (Class<?> type : new Class<?>[] {DeviceHooks.class, HookInstaller.class, HookEngineStandIn.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Method || value instanceof Class || value instanceof HookHandler) {
                    field.set(null, null);
                }
            }
        }
        KeyValueStorage.getInstance().initialize(app);
        sdk = new SdkContext(new Config(app, true), new Timers(Looper.getMainLooper()), new ExperimentStore());
        // String.concat is the hook target because its result ("a" plus "b" gives "ab") is easy to
        // check.
        concat = String.class.getMethod("concat", String.class);
    }

    /** Hands the engine class over as DeviceHooks.loadDexFile leaves it once the engine's code is loaded. */
    private void handEngine(Class<?> engine) {
        ReflectionHelpers.setStaticField(DeviceHooks.class, "targetClass", engine);
        ReflectionHelpers.setStaticField(DeviceHooks.class, "handler", new ReflectionLoader(engine, sdk));
        // Setting both flags lets install treat the engine as already loaded.
        ReflectionHelpers.setStaticField(DeviceHooks.class, "loadAttempted", true);
        ReflectionHelpers.setStaticField(DeviceHooks.class, "loaded", true);
    }

    /**
     * Whether install got as far as attempting the engine load; resetHooks clears it to false.
     */
    private static boolean loadAttempted() {
        return ReflectionHelpers.getStaticField(DeviceHooks.class, "loadAttempted");
    }

    @Test
    public void theStartChecksTheHooksAndLeavesThemOff() throws Exception {
        // The real start runs the hook check on another thread, so canSend is polled for up to 5
        // s.
        TestSdk started = TestSdk.start();
        try {
            for (long end = System.currentTimeMillis() + 5000; !DeviceHooks.canSend() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            // This runtime's API level (35) is above the engine's: the load is refused, so the check fails,
            // is reported and marked done, and no hook runs.
            assertTrue(DeviceHooks.canSend());
            // theModesDecideWhetherHooksRun shows that debug mode makes isRunning true once
            // initialized is set, so false here shows the check did not set it.
            DeviceHooks.setDebugMode(true);
            assertFalse(DeviceHooks.isRunning());
            assertFalse(loadAttempted());
            // The start's rollout: enabled, nothing stored, so the rollout is on.
            assertTrue(RolloutManager.isActive());
        } finally {
            started.stop();
        }
    }

    @Test
    public void installStopsAtTheFirstStepThatFails() throws Exception {
        // SelfTestTarget.a is the method the self-test hooks; a call reaching dispatch for it sets
        // firstProbeHit.
        Method selfTest = SelfTestTarget.class.getDeclaredMethod("a", String.class);
        // Registered before install, so concat would be hooked if HookInstaller.installAll ran;
        // calls staying empty shows that it did not.
        HookInstaller.add(concat, recorder);
        DeviceHooks.setDebugMode(true);

        // The engine's class lacks its start: the self-test never runs.
        handEngine(Object.class);
        // Object lacks the engine's start method, so install returns false before the self-test.
        assertFalse(DeviceHooks.install(app, sdk, false));
        // Dispatching the probe directly leaves firstProbeHit false because nothing hooked it yet.
        DeviceHooks.dispatch(null, selfTest, null, "probe");
        assertFalse(DeviceHooks.firstProbeHit);

        // The engine starts; the self-test hooks its target, but its calendar probes are named by blank
        // strings, so it fails, HookInstaller.installAll does not run and the hooks stay off.
        handEngine(HookEngineStandIn.class);
        assertFalse(DeviceHooks.install(app, sdk, false));
        assertTrue(HookEngineStandIn.isReady());
        // Now the self-test's hook is in place, so a call through the engine reaches
        // DeviceHooks.dispatch and sets firstProbeHit.
        HookEngineStandIn.call(selfTest, null, "probe");
        assertTrue(DeviceHooks.firstProbeHit);
        assertEquals("ab", HookEngineStandIn.call(concat, "a", "b"));
        assertTrue(calls.isEmpty());
        assertFalse(DeviceHooks.isRunning());
        // Even an explicit hook records nothing while isRunning is false.
        DeviceHooks.hook(concat, recorder);
        HookEngineStandIn.call(concat, "a", "b");
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aHookedCallReachesItsListenersAndAReplacementWins() throws Exception {
        // install starts the engine (its callback is DeviceHooks.dispatch) before its self-test fails.
        handEngine(HookEngineStandIn.class);
        DeviceHooks.install(app, sdk, false);
        // Two listeners on concat, the second of which throws: the call still returns "ab" and the
        // first listener still records, so the listener's exception does not reach the caller.
        DeviceHooks.addListener(concat, recorder, 1, false);
        DeviceHooks.addListener(concat, new MethodHookListener() {
            @Override
            public void onCall(Method method, Object receiver, Object[] args, Object result) {
                throw new IllegalStateException();
            }
        }, 1, false);

        assertEquals("ab", HookEngineStandIn.call(concat, "a", "b"));
        assertEquals(1, calls.size());
        assertEquals(concat, calls.get(0)[0]);
        assertEquals("a", calls.get(0)[1]);
        assertEquals("b", calls.get(0)[2]);
        assertEquals("ab", calls.get(0)[3]);
        // Pending items exist while the listeners run and are gone once the call returns.
        assertEquals(true, calls.get(0)[4]);
        assertFalse(DeviceHooks.hasPendingItems());

        // The replacement receives the original result, and what it returns is what the caller
        // gets.
        DeviceHooks.replace(concat, new MethodReplacement() {
            @Override
            public Object replace(Method method, Object receiver, Object result) {
                return result + "!";
            }
        });
        assertEquals("ab!", HookEngineStandIn.call(concat, "a", "b"));
        // The count stays at 1: with a replacement in place, the listeners are not called again.
        assertEquals(1, calls.size());
    }

    @Test
    public void theModesDecideWhetherHooksRun() throws Exception {
        // canSend is false until markInitialized, and it turns false again once initialized is
        // set.
        assertFalse(DeviceHooks.canSend());
        DeviceHooks.markInitialized();
        assertTrue(DeviceHooks.canSend());
        // As install leaves it after its last step, which the blank table keeps from running here.
        ReflectionHelpers.setStaticField(DeviceHooks.class, "initialized", true);
        assertFalse(DeviceHooks.canSend());
        // Once initialized, isRunning also needs debug or test mode.
        assertFalse(DeviceHooks.isRunning());
        DeviceHooks.setDebugMode(true);
        assertTrue(DeviceHooks.isRunning());
        // pause overrides debug mode, and setTestMode(true) brings running back while paused.
        DeviceHooks.pause();
        assertFalse(DeviceHooks.isRunning());
        DeviceHooks.setTestMode(true);
        assertTrue(DeviceHooks.isRunning());
        DeviceHooks.resume();
        DeviceHooks.setDebugMode(false);
        assertFalse(DeviceHooks.isRunning());
    }

    /** Samples the rollout for this UUID, then tries the install: did it pass the gates to load the engine? */
    private boolean loadAttemptedWith(String uuid, boolean rolloutOn) throws Exception {
        // Each sample starts from cleared hook state; RolloutManager.init samples this UUID, with
        // rolloutOn passed as the SessionCheck's second argument.
        resetHooks();
        RolloutManager.init(app, uuid, new SessionCheck(false, rolloutOn));
        DeviceHooks.install(app, sdk, false);
        return loadAttempted();
    }

    @Test
    public void theRolloutAndTheDeviceListsGateTheEngineLoad() throws Exception {
        // SDK_INT is a static field changed by reflection and shared with later tests, so it is
        // restored in finally.
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            // Before API 21 only the rollout is checked: a disabled device does not load, a sampled-out one does.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
            assertFalse(loadAttemptedWith(LOW_SAMPLE, false));
            assertTrue(RolloutManager.isDisabled());
            assertTrue(loadAttemptedWith(HIGH_SAMPLE, false));
            assertFalse(RolloutManager.isDisabled());

            // On API 21 and 22 a restricted device (with the blank lists, every device) loads only where
            // the rollout is on.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
            assertTrue(DeviceHooks.isRestrictedDevice());
            // HIGH_SAMPLE falls outside the rollout, so the rollout is not active and the engine
            // is not loaded.
            assertFalse(loadAttemptedWith(HIGH_SAMPLE, true));
            assertFalse(RolloutManager.isActive());
            assertTrue(loadAttemptedWith(LOW_SAMPLE, true));
            assertTrue(RolloutManager.isActive());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        }
    }
}
