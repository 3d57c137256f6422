/*
 * When the java.util.Timer fires, run posts a ResetTask wrapping this task to
 * TimingSource.executor through Dispatcher2.dispatch.
 */
package com.apptimize;

import java.util.TimerTask;

class DispatchTimerTask extends TimerTask {

    final TimingSource sessionTimer;

    DispatchTimerTask(TimingSource sessionTimer) {
        this.sessionTimer = sessionTimer;
    }

    @Override
    public void run() {
        Dispatcher2.dispatch(TimingSource.executor, new ResetTask(this));
    }
}
