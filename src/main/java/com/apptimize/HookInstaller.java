/*
 * Keeps the SDK's method hooks in insertion order. The add method records a hook and registers it
 * at once if installAll has run. The installAll method registers every recorded hook and then sets
 * the flag. Both lock on DeviceHooks.class, so a hook added while installAll runs is neither
 * missed nor registered twice.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's own hooks: each is kept until DeviceHooks.install has the engine ready, then
 * installed whatever the debug and test modes are.
 */
final class HookInstaller {
    /**
     * Adding the same method again replaces its listener in the map. Once installed, it also
     * registers the new listener.
     */
    private static final Map<Method, MethodHookListener> hooks = new LinkedHashMap<Method, MethodHookListener>();
    private static boolean installed;

    // Both run under DeviceHooks' class lock, which install already holds.
    static void add(Method method, MethodHookListener listener) {
        synchronized (DeviceHooks.class) {
            hooks.put(method, listener);
            if (installed) {
                DeviceHooks.addListener(method, listener, method.getParameterTypes().length, false);
            }
        }
    }

    static void installAll() {
        synchronized (DeviceHooks.class) {
            for (Map.Entry<Method, MethodHookListener> hook : hooks.entrySet()) {
                DeviceHooks.addListener(hook.getKey(), hook.getValue(), hook.getKey().getParameterTypes().length, false);
            }
            // The flag is set inside the same lock as the loop, so add cannot slip a hook in
            // between the loop and the flag.
            installed = true;
        }
    }
}
