/*
 * Counts app sessions across runs in KeyValueStorage, and holds an on/off switch that any thread
 * may flip.
 */
package com.apptimize;

import android.content.Context;

/**
 * The SDK's settings for one run: whether it is enabled, and the number of this session, which
 * grows by one at each start. Its statics are debug hooks that the stall watchdog and the activity
 * tasks read; a normal run leaves them unset.
 */
class Config {
    private static final String TAG = Config.class.getSimpleName();
    private static final String SESSION_COUNTER_KEY = "sessionCounter";

    static String apiKey;
    static int pollIntervalMs;
    static TaskMonitor taskMonitor;

    /**
     * Volatile, so a setEnabled call on one thread is seen by isEnabled on others.
     */
    private volatile boolean enabled;
    private final int sessionCounter;

    Config(Context context, boolean enabled) {
        this.enabled = enabled;
        KeyValueStorage storage = KeyValueStorage.getInstance();
        // Reads the stored count, adds one and writes it back, so each construction starts a new
        // session. A stored 4 gives 5; a first run with nothing stored gives 1.
        sessionCounter = (int) storage.getLong(context, SESSION_COUNTER_KEY, 0L) + 1;
        storage.putLong(context, SESSION_COUNTER_KEY, sessionCounter);
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    int getSessionCounter() {
        return sessionCounter;
    }

    /** Logs a sample of the stacks that the watchdog takes while sampling is on. */
    static void report(String sample) {
        Log2.debugLocal(TAG, sample);
    }
}
