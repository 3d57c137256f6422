/*
 * Lifecycle states that TimingSource checks in its synchronized methods.
 */
package com.apptimize;

/**
 * The phases of the sync client: waiting for its first round, running, or stopping once the round ends.
 */
enum TimerPhase {
    PENDING, ACTIVE, ENDING
}
