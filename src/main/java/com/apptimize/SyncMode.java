/*
 * The two write timings that queueRequest takes for each queued event.
 */
package com.apptimize;

/**
 * How soon a queued event is written to storage: at once, or with the next batch.
 */
enum SyncMode {
    IMMEDIATE, BATCHED
}
