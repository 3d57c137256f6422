package com.apptimize;

import java.util.TimerTask;

class DispatchTimerTask extends TimerTask {

    final SessionTimer sessionTimer;

    DispatchTimerTask(SessionTimer sessionTimer) {
        this.sessionTimer = sessionTimer;
    }

    @Override
    public void run() {
        Dispatcher2.dispatch(SessionTimer.executor, new ResetTask(this));
    }
}
