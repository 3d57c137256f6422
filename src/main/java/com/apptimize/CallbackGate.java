/*
 * A single check that lets a caller skip work while isBlocked returns true.
 */
package com.apptimize;

/**
 * Tells whether calls through it are to be dropped.
 */
interface CallbackGate {
    boolean isBlocked();
}
