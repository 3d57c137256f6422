/*
 * Counter task that, when run, only writes its stored message to the debug log under
 * ExperimentManager's tag.
 */
package com.apptimize;

/**
 * Runs when the experiments have been evaluated again after an attribute change, and logs why.
 */
class ConfigUpdateCallback extends Counter {
    final ExperimentManager manager;
    final String message;

    ConfigUpdateCallback(ExperimentManager manager, String message) {
        this.manager = manager;
        this.message = message;
    }

    @Override
    public void run() {
        Log2.debug(ExperimentManager.LOG_TAG, message);
    }
}
