/*
 * Names the two threads the scheduler can run work on.
 */
package com.apptimize;

/**
 * Where the SDK's scheduled work runs: on the app's main thread, or on the scheduler's own thread.
 */
enum Mode {
    PRIMARY,
    SECONDARY
}
