package com.apptimize;

class SessionCallback implements Callback {

    final SessionTimer sessionTimer;

    SessionCallback(SessionTimer sessionTimer) {
        this.sessionTimer = sessionTimer;
    }

    @Override
    public void onRetry() {
        sessionTimer.timer.schedule(5L);
    }

    @Override
    public void onComplete() {
        synchronized (sessionTimer) {
            if (sessionTimer.phase == TimerPhase.PENDING) {
                sessionTimer.phase = TimerPhase.ACTIVE;
                sessionTimer.start();
                if (!ControlFlags.enabled) {
                    return;
                }
            }
            if (sessionTimer.phase == TimerPhase.ENDING) {
                sessionTimer.finish();
            }
        }
    }
}
