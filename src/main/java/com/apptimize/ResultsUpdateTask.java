package com.apptimize;

class ResultsUpdateTask extends Counter {

    final VariableState val$newResultsV3;

    final ConfigSyncer this$0;

    ResultsUpdateTask(ConfigSyncer outer, VariableState newResultsV3) {
        this.this$0 = outer;
        this.val$newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        SafeCall.run(ConfigSyncer.TAG, this::notifyListeners);
    }

    private void notifyListeners() {
        for (ExperimentListener listener : this.this$0.listeners) {
            listener.onStateChanged(false, this.val$newResultsV3);
        }
    }
}
