/*
 * One callback with no arguments and no result.
 */
package com.apptimize;

/**
 * Ends the app's current session and starts a new one, as the dashboard asks.
 */
interface SessionRestarter {
    void restart();
}
