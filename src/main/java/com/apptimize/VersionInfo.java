/*
 * capture reads the two stacks in turn, main thread first, and keeps each as text with one frame
 * per line; the two samples are close in time but not simultaneous.
 */
package com.apptimize;

import android.os.Looper;

/**
 * What the stall watchdog reports: the stack of the main thread (primary) and of the scheduler's
 * thread (secondary), taken at one moment.
 */
class VersionInfo {
    final String primary;
    final String secondary;

    VersionInfo(String primary, String secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    static VersionInfo capture() {
        return new VersionInfo(stackOf(Looper.getMainLooper().getThread()), stackOf(Scheduler2.getInstance().thread));
    }

    private static String stackOf(Thread thread) {
        StringBuilder text = new StringBuilder();
        for (StackTraceElement element : thread.getStackTrace()) {
            // Each frame is written with StackTraceElement.toString. A thread with no frames, such
            // as one not yet started, gives an empty string.
            text.append(element).append('\n');
        }
        return text.toString();
    }
}
