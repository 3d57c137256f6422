/*
 * The configure method stores the manifest in a static field for later reads. The equal method
 * treats two nulls as equal and otherwise defers to a's equals.
 */
package com.apptimize;

/**
 * The host app's identity, configured at the start, and the null-safe comparison of ids.
 */
class IdentityProvider {
    static Manifest manifest;

    static void configure(Manifest appManifest) {
        manifest = appManifest;
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
