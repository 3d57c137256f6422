/*
 * Logs the manager's current attributes at debug level when it runs.
 */
package com.apptimize;

/**
 * Runs when the attributes that ExperimentManager was started or resumed with have been evaluated.
 */
class ApplyCallback extends Counter {
    final ExperimentManager manager;

    ApplyCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Log2.debug(ExperimentManager.LOG_TAG, manager.getAttributes().toString());
    }
}
