package com.apptimize;

class PreprocessTask extends Counter {

    final ListenerGroup<StateListener> val$preprocessors;

    final Counter val$completionCallback;

    final Syncable val$metaData;

    PreprocessTask(ListenerGroup<StateListener> preprocessors, Counter completionCallback, Syncable metaData) {
        this.val$preprocessors = preprocessors;
        this.val$completionCallback = completionCallback;
        this.val$metaData = metaData;
    }

    @Override
    public void run() {
        if (this.val$preprocessors == null) {
            this.val$completionCallback.run();
            if (!Apptimize.w) {
                return;
            }
        }
        this.val$preprocessors.getHead().prepare(this.val$metaData, ConfigSyncer.newSyncTask(this.val$metaData, this.val$preprocessors.getTail(), this.val$completionCallback));
    }
}
