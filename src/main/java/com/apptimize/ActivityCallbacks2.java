/*
 * Lets a listener tell the app's first start apart from later returns to the foreground; a stop
 * carries no activity.
 */
package com.apptimize;

import android.app.Activity;

/**
 * A listener for the app's transitions: its first start, each later return to the foreground, and each
 * confirmed move to the background.
 */
interface ActivityCallbacks2 {
    void onFirstStarted(Activity activity);

    void onStarted(Activity activity);

    void onStopped();
}
