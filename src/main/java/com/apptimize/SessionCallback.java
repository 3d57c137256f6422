/*
 * Responds to sync results for a shared TimingSource. A retry schedules it again with 5L.
 * Completion advances its phase while holding the TimingSource's monitor.
 */
package com.apptimize;

class SessionCallback implements SyncCallback {

    final TimingSource sessionTimer;

    SessionCallback(TimingSource sessionTimer) {
        this.sessionTimer = sessionTimer;
    }

    @Override
    public void onRetry() {
        sessionTimer.schedule(5L);
    }

    @Override
    public void onComplete() {
        synchronized (sessionTimer) {
            // PENDING becomes ACTIVE and starts, then returns if Apptimize.w is false. Otherwise
            // an ENDING phase is also checked and finished.
            if (sessionTimer.phase == TimerPhase.PENDING) {
                sessionTimer.phase = TimerPhase.ACTIVE;
                sessionTimer.start();
                if (!Apptimize.w) {
                    return;
                }
            }
            if (sessionTimer.phase == TimerPhase.ENDING) {
                sessionTimer.finish();
            }
        }
    }
}
