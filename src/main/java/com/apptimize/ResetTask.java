/*
 * Calls runSync on the timer task's sessionTimer, on whatever thread executes this task.
 */
package com.apptimize;

/**
 * Runs a sync round of the sync client whose timer fired.
 */
class ResetTask extends Counter {
    final DispatchTimerTask timerTask;

    ResetTask(DispatchTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        timerTask.sessionTimer.runSync();
    }
}
