/*
 * Defers one call to the experiment manager's recordEvent with the experiment, etag, checksum and
 * force flag captured at construction, so it runs on whichever thread executes the task.
 */
package com.apptimize;

class FetchRequestTask extends Counter {
    final ExperimentManager dataStore;
    final Experiment metaData;
    final String etag;
    final String checksum;
    final boolean force;

    FetchRequestTask(ExperimentManager dataStore, Experiment metaData, String etag, String checksum, boolean force) {
        this.dataStore = dataStore;
        this.metaData = metaData;
        this.etag = etag;
        this.checksum = checksum;
        this.force = force;
    }

    @Override
    public void run() {
        dataStore.recordEvent(metaData, etag, checksum, force);
    }
}
