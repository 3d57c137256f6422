package com.apptimize;
import java.lang.reflect.Method;
import java.util.Map;

public class DeviceHooks {
    private static boolean disabled;
    private static boolean initialized;
    private static boolean debugEnabled;
    private static boolean paused;
    private static boolean debugMode;
    private static boolean enabled2;
    /**
     * Written outside the class lock; volatile makes each write visible to other threads.
     */
    private static volatile boolean active;
    private static final CallGuard callGuard;
    private static Map<Method, MethodHook> hookedMethods;
    private static Class<?> targetClass;
    private static HookInstaller handler;
    private static boolean pending;
    public static String label;
    private static boolean checked;
    private static boolean closed;
    static boolean flagged;
    private static final String[] strings;

    public static synchronized void pause() {
        paused = true;
    }

    public static synchronized void resume() {
        paused = false;
    }

    /**
     * The log call runs only when debug mode is switched off; setting it true logs nothing.
     */
    public static void setDebugMode(final boolean debugMode2) {
        DeviceHooks.debugMode = debugMode2;
        if (!DeviceHooks.debugMode) {
            try {
                Log2.infoGated(DeviceHooks.strings[106], DeviceHooks.strings[107]);
            }
            catch (IllegalArgumentException e) {
                throw e;
            }
        }
    }

    /**
     * Logs only when test mode is switched off, as setDebugMode does.
     */
    public static void setTestMode(final boolean enabled2) {
        DeviceHooks.enabled2 = enabled2;
        if (!DeviceHooks.enabled2) {
            try {
                Log2.infoGated(DeviceHooks.strings[151], DeviceHooks.strings[150]);
            }
            catch (IllegalArgumentException e) {
                throw e;
            }
        }
    }

    /**
     * This sets the disabled flag, not initialized; getStatus and canSend both read it.
     */
    public static void markInitialized() {
        DeviceHooks.disabled = true;
    }

    /**
     * Checks run in this order and the first match wins. Until markInitialized has run,
     * strings[52] is returned whatever the modes are, and with both modes off strings[56] wins
     * over the initialized check.
     */
    public static synchronized String getStatus() {
        if (!DeviceHooks.disabled) {
            return DeviceHooks.strings[52];
        }
        if (!DeviceHooks.debugMode && !DeviceHooks.enabled2) {
            return DeviceHooks.strings[56];
        }
        if (!DeviceHooks.initialized) {
            return DeviceHooks.strings[55];
        }
        if (DeviceHooks.debugMode && DeviceHooks.enabled2) {
            return DeviceHooks.strings[53];
        }
        if (DeviceHooks.debugMode) {
            return DeviceHooks.strings[57];
        }
        return DeviceHooks.strings[54];
    }

    public static synchronized boolean isRunning() {
        if (!DeviceHooks.initialized) {
            return false;
        }
        // While paused only test mode counts, otherwise debug mode does.
        if (!DeviceHooks.paused) {
            return DeviceHooks.debugMode;
        }
        return DeviceHooks.enabled2;
    }

    /**
     * True only after markInitialized has run while initialized is still false.
     */
    public static synchronized boolean canSend() {
        return DeviceHooks.disabled && !DeviceHooks.initialized;
    }

    public static synchronized boolean isDebugActive() {
        return DeviceHooks.initialized && DeviceHooks.debugMode;
    }

    public static synchronized boolean isInDebugOrTest() {
        return DeviceHooks.debugMode || DeviceHooks.enabled2;
    }

    public static boolean isEnabled() {
        return DeviceHooks.debugEnabled;
    }

    public static void activate() {
        DeviceHooks.active = true;
    }

    public static void deactivate() {
        DeviceHooks.active = false;
    }

    /**
     * A count of zero or less gives false.
     */
    public static boolean hasPendingItems() {
        try {
            return DeviceHooks.callGuard.count() > 0;
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
    }

    private static boolean isUnsupported() {
        return false;
    }
}
