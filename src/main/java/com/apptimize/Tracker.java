/*
 * Takes an evaluation's duration in milliseconds.
 */
package com.apptimize;

/**
 * Receives how long an evaluation of the experiments took.
 */
public interface Tracker {
    void track(long evaluationMillis);
}
