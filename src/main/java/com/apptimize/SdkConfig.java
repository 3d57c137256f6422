/*
 * Two static switches that stay false until other code sets them.
 */
package com.apptimize;

/**
 * Build switches of the method hooks.
 */
final class SdkConfig {
    static boolean skipHooksOnLollipop;
    static boolean nativeDebugEnabled;
}
