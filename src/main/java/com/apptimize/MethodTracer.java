/*
 * Debug helper that logs which hooked setter ran and which view property it maps to.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Logs, in debug builds, the app's calls of hooked property setters.
 */
final class MethodTracer {
    private static final String TAG = MethodTracer.class.getSimpleName();

    private MethodTracer() {
    }

    static void trace(ViewProperty<?, ?, ?> property, Method method) {
        // Output looks like com.Foo.setAlpha -> alpha.
        Log2.debug(TAG, method.getDeclaringClass().getName() + "." + method.getName() + " -> " + property.getName());
    }
}
