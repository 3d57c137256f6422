/*
 * Runs a chain of preprocessors. The head prepares the metadata and receives a task that
 * ConfigSyncer builds from the metadata, the remaining tail and the completion callback.
 */
package com.apptimize;

class PreprocessTask extends Counter {

    final ListenerGroup<StateListener> preprocessors;

    final Counter completionCallback;

    final Syncable metaData;

    PreprocessTask(ListenerGroup<StateListener> preprocessors, Counter completionCallback, Syncable metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        // With no preprocessors, the completion callback is run at once.
        if (this.preprocessors == null) {
            this.completionCallback.run();
            if (!Apptimize.w) {
                return;
            }
        }
        this.preprocessors.getHead().prepare(this.metaData, ConfigSyncer.newSyncTask(this.metaData, this.preprocessors.getTail(), this.completionCallback));
    }
}
