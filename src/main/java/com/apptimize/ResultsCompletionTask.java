/*
 * Refreshes the manager's experiments with the given attributes flag and variable state, then runs
 * the completion callback on the same thread; if the refresh throws, the callback does not run.
 */
package com.apptimize;

class ResultsCompletionTask extends Counter {
    final ExperimentManager dataStore;
    final boolean needAttributesUpdateEntry;
    final VariableState resultsV3;
    final Counter completionCallback;

    ResultsCompletionTask(ExperimentManager dataStore, boolean needAttributesUpdateEntry, VariableState resultsV3, Counter completionCallback) {
        this.dataStore = dataStore;
        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        dataStore.refreshExperiments(needAttributesUpdateEntry, resultsV3);
        completionCallback.run();
    }
}
