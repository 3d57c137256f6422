/*
 * callProbe only forwards its argument to a, whose body is empty, so any effect comes from a hook.
 */
package com.apptimize;

/**
 * The method that DeviceHooks' self-test hooks and then calls, to see that the hook reaches its
 * listener.
 */
final class SelfTestTarget {
    static void callProbe(String value) {
        a(value);
    }

    static void a(String value) {
    }
}
