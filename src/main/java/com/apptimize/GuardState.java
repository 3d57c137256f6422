package com.apptimize;

/**
 * An opaque flow flag; it stays 0.
 */
class GuardState {
    static int mode;
}
