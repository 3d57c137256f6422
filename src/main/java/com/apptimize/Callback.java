/*
 * Given to BaseRecorder.setListener, which reports focus changes and shutdown through it.
 */
package com.apptimize;

/**
 * Hears whether this process holds the focus among the SDK's processes, and when the SDK stops.
 */
interface Callback {
    void onActive();

    void onInactive();

    void stop();
}
