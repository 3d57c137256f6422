/*
 * Calls refresh on each of ExperimentManager's change listeners in list order, on whichever thread
 * runs this task.
 */
package com.apptimize;

/**
 * Tells ExperimentManager's change listeners that the experiments were processed.
 */
class ScheduleTask extends Counter {
    final ExperimentManager manager;

    ScheduleTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (Refreshable listener : manager.changeListeners) {
            listener.refresh();
        }
    }
}
