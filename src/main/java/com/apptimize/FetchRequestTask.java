package com.apptimize;

class FetchRequestTask extends Counter {
    final ExperimentManager dataStore;
    final Experiment metaData;
    final String urlHash;
    final String etag;
    final boolean force;

    FetchRequestTask(ExperimentManager dataStore, Experiment metaData, String urlHash, String etag, boolean force) {
        this.dataStore = dataStore;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run() {
        dataStore.recordEvent(metaData, urlHash, etag, force);
    }
}
