/*
 * A runnable that, when run, calls the BatchSender's fetchForBatch with the URI and batch number
 * it was built with. The fetch happens on whichever thread runs the task.
 */
package com.apptimize;

import java.net.URI;

/**
 * Fetches one image of a batch of {@link BatchSender} into its cache.
 */
class ImageFetchTask extends Counter {

    final URI uri;

    final int batchNumber;

    final BatchSender batchSender;

    ImageFetchTask(BatchSender outer, URI uri, int batchNumber) {
        this.batchSender = outer;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        this.batchSender.fetchForBatch(this.uri, this.batchNumber);
    }
}
