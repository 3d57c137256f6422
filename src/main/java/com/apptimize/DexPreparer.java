/*
 * Writes one gated debug line before the native hook code loads, and has no other effect.
 */
package com.apptimize;

/**
 * Runs before the hook engine loads a native blob, which ends the process if the blob does not
 * fit the device: the load is logged first, so that such an end leaves a trace.
 */
final class DexPreparer {
    private static final String TAG = DexPreparer.class.getSimpleName();

    static void prepare(SdkContext sink) {
        Log2.debugGated(TAG, "loading the hook engine's native code");
    }
}
