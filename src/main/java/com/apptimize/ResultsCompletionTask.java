package com.apptimize;

class ResultsCompletionTask extends Counter {
    final DataStore dataStore;
    final boolean needAttributesUpdateEntry;
    final VariableState resultsV3;
    final Counter completionCallback;

    ResultsCompletionTask(DataStore dataStore, boolean needAttributesUpdateEntry, VariableState resultsV3, Counter completionCallback) {
        this.dataStore = dataStore;
        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        DataStore.access$700(dataStore, needAttributesUpdateEntry, resultsV3);
        completionCallback.run();
    }
}
