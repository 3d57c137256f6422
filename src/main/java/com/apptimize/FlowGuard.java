package com.apptimize;

/**
 * An opaque flow flag; it stays false.
 */
class FlowGuard {
    static boolean active;
}
