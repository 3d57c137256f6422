/*
 * Chosen for a group of fetches and passed to each FetchTask and its callback.
 */
package com.apptimize;

/**
 * Whether a failed fetch still counts towards the completion of a group of fetches.
 */
enum FailurePolicy {
    CONTINUE, STOP
}
