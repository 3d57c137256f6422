/*
 * Marks the app's lifecycle phase; STOPPING lies between leaving the foreground and a confirmed
 * stop.
 */
package com.apptimize;

/**
 * Where the app stands between its start and a confirmed stop.
 */
enum AppState {
    INITIAL, STARTED, STOPPING, STOPPED
}
