/*
 * Calls onReset on each of the syncer's listeners in list order; an exception from one listener
 * stops the rest.
 */
package com.apptimize;

/**
 * Tells ConfigSyncer's listeners that the other process reset the experiment state.
 */
class RefreshTask extends Counter {
    private final ConfigSyncer syncer;

    RefreshTask(ConfigSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public void run() {
        for (ExperimentListener listener : syncer.listeners) {
            listener.onReset();
        }
    }
}
