package com.apptimize;

class ExperimentTransitionTask extends Counter {

    final ExperimentSnapshot val$from;

    final ExperimentSnapshot val$to;

    final UpdateReason val$onOtherProcess;

    final ConfigSyncer this$0;

    ExperimentTransitionTask(ConfigSyncer outer, ExperimentSnapshot from, ExperimentSnapshot to, UpdateReason onOtherProcess) {
        this.this$0 = outer;
        this.val$from = from;
        this.val$to = to;
        this.val$onOtherProcess = onOtherProcess;
    }

    @Override
    public void run() {
        SafeCall.run(ConfigSyncer.TAG, this::notifyListeners);
    }

    private void notifyListeners() {
        VariableChangeSet changes = new VariableChangeSet(this.val$from, this.val$to);
        for (ExperimentListener listener : this.this$0.listeners) {
            listener.onExperimentsUpdated(this.val$from, this.val$to, changes);
        }
    }
}
