/*
 * A task that tells each of the ConfigSyncer's listeners that experiments moved from one snapshot
 * to another. run builds the VariableChangeSet once and gives that same object to every listener.
 * The whole loop runs inside SafeCall.run under ConfigSyncer's tag.
 */
package com.apptimize;

class ExperimentTransitionTask extends Counter {

    final ExperimentSnapshot from;

    final ExperimentSnapshot to;

    final UpdateReason reason;

    final ConfigSyncer outer;

    ExperimentTransitionTask(ConfigSyncer outer, ExperimentSnapshot from, ExperimentSnapshot to, UpdateReason reason) {
        this.outer = outer;
        this.from = from;
        this.to = to;
        this.reason = reason;
    }

    @Override
    public void run() {
        SafeCall.run(ConfigSyncer.TAG, this::notifyListeners);
    }

    private void notifyListeners() {
        VariableChangeSet changes = new VariableChangeSet(this.from, this.to);
        for (ExperimentListener listener : this.outer.listeners) {
            listener.onExperimentsUpdated(this.from, this.to, changes);
        }
    }
}
