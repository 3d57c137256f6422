/*
 * Lets a late listener catch up with the tracker's last transition; NONE means none yet.
 */
package com.apptimize;

/**
 * The last transition that ActivityTracker reported, replayed to a listener that is added later.
 */
enum ActivityMode {
    NONE, FIRST_STARTED, STARTED, STOPPED
}
