/*
 * Runs a watchdog loop on its own thread that checks whether work handed to the main thread and to
 * Scheduler2 is making progress. Each round snapshots the two volatile counters, posts pollTask to
 * the main-thread Handler, schedules reportTask, and sleeps out the interval. It then compares the
 * counters with the snapshots. If either has not moved, it reports ErrorCode.STALL_REPORT with an
 * EventDispatch carrying a label and the captured version text, and the thread ends; otherwise it
 * starts another round until interrupted.
 */
package com.apptimize;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

class PollThread extends Thread {
    private final int intervalMs;
    volatile int pollCounter = 0;
    volatile int configCounter = 0;

    /** Task posted to the main thread each round. */
    private final Counter pollTask = new PollTask(this);

    /** Task handed to the scheduler each round. */
    private final Counter reportTask = new StateTask(this);

    /** Main thread handler for posting work back to the UI thread. */
    private final Handler mainHandler;

    /** Owning SyncManager instance. */
    final SyncManager syncManager;

    private static final String[] STRINGS;

    PollThread(final SyncManager syncManager, final int intervalMs) {
        // Without a main Looper no handler is made, and run returns at once without polling.
        this.mainHandler = (Looper.getMainLooper() == null) ? null : new Handler(Looper.getMainLooper());
        this.syncManager = syncManager;
        this.intervalMs = intervalMs;
    }

    @Override
    public void run() {
        // Apptimize.w is read once. When it is true, each round sleeps a single time, the label
        // ignores the config counter, an attached debugger does not end the loop, and at most one
        // round runs.
        final boolean flag = Apptimize.w;
        if (mainHandler == null) {
            return;
        }
        Log2.debugLocal(SyncManager.TAG, STRINGS[6]);
        while (!isInterrupted()) {
            // The snapshots are taken before the tasks are queued, so any advance of the counters
            // after queuing shows up in the comparison after the sleep.
            final int pollCountSnapshot = pollCounter;
            final int configCountSnapshot = configCounter;
            Log2.debugLocal(SyncManager.TAG, STRINGS[2]);
            mainHandler.post(pollTask);
            Scheduler2.schedule(reportTask);
            int remainingMs = intervalMs;
            final int sleepTimeMs;
            // The sleep chunk is Config.pollIntervalMs only when an API key is set and that
            // interval is positive; otherwise it is the whole intervalMs.
            if (Config.apiKey == null || Config.pollIntervalMs <= 0) {
                sleepTimeMs = intervalMs;
            } else {
                sleepTimeMs = Config.pollIntervalMs;
            }
            // Example: with intervalMs 5000 and a 1000 chunk the loop sleeps five times; with a
            // 3000 chunk it sleeps twice, 6000 ms in all, because remainingMs is still 2000 after
            // the first sleep.
            while (remainingMs > 0 && !isInterrupted()) {
                try {
                    Thread.sleep(sleepTimeMs);
                } catch (final InterruptedException e) {
                    // sleep clears the interrupt flag; restore it so the checks below see it
                    interrupt();
                    if (!flag) {
                        break;
                    }
                }
                if (Config.apiKey != null && Config.pollIntervalMs > 0) {
                    final VersionInfo versionInfo = VersionInfo.capture();
                    Config.report(versionInfo.primary + "" + versionInfo.secondary);
                }
                remainingMs -= sleepTimeMs;
                if (flag) {
                    break;
                }
            }
            // The loop ends before the stall check when the thread is interrupted, or when a
            // debugger is attached and Apptimize.w is false.
            if (isInterrupted() || (Debug.isDebuggerConnected() && !flag)) {
                break;
            }
            Log2.debugLocal(SyncManager.TAG, STRINGS[13] + pollCounter + STRINGS[10] + pollCountSnapshot);
            Log2.debugLocal(SyncManager.TAG, STRINGS[7] + configCounter + STRINGS[11] + configCountSnapshot);
            // report when either counter has not advanced since the tasks were queued
            if (pollCounter == pollCountSnapshot || configCounter == configCountSnapshot) {
                final VersionInfo versionInfo = VersionInfo.capture();
                String label;
                // A stalled config counter picks STRINGS[8]; otherwise the label depends on
                // whether the primary version text contains STRINGS[3].
                if (configCounter == configCountSnapshot && !flag) {
                    label = STRINGS[8];
                } else {
                    label = versionInfo.primary.contains(STRINGS[3]) ? STRINGS[5] : STRINGS[9];
                }
                final String version = versionInfo.primary + "" + versionInfo.secondary;
                final EventDispatch eventDispatch = new EventDispatch(this, label, version);
                Apptimize.c.getErrorReporter().report(ErrorCode.STALL_REPORT, eventDispatch);
                Log2.debugLocal(SyncManager.TAG, STRINGS[12] + label);
                Log2.debugLocal(SyncManager.TAG, STRINGS[4] + version);
                Log2.debugLocal(SyncManager.TAG, STRINGS[0] + versionInfo.primary);
                Log2.debugLocal(SyncManager.TAG, STRINGS[14] + versionInfo.secondary);
                // Only one stall is reported; the thread then logs its exit and finishes.
                break;
            }
            if (flag) {
                break;
            }
        }
        Log2.debugLocal(SyncManager.TAG, STRINGS[1]);
    }

    static {
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        final int[] key = {80, 40, 54, 9, 29};
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key[k % 5]);
            }
            STRINGS[n] = new String(chars).intern();
        }
    }
}
