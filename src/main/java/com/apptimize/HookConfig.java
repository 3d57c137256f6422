/*
 * Two static switches, both false until some code sets them.
 */
package com.apptimize;

/**
 * Switches of the hook engine's loading.
 */
final class HookConfig {
    static boolean bypass;
    static boolean bypassLoader;
}
