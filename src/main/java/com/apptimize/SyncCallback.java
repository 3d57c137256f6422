/*
 * After each sync round, runSync calls exactly one of these: onRetry when a full batch went up.
 */
package com.apptimize;

/**
 * Told by the sync client how a sync round ended: more to send at once, or done.
 */
interface SyncCallback {
    void onRetry();

    void onComplete();
}
