/*
 * Tells each of the syncer's listeners that the state changed to newState, passing false as the
 * first argument. A throw is logged under ConfigSyncer's tag and stops the remaining listeners.
 */
package com.apptimize;

class ResultsUpdateTask extends Counter {

    final VariableState newState;

    final ConfigSyncer outer;

    ResultsUpdateTask(ConfigSyncer outer, VariableState newState) {
        this.outer = outer;
        this.newState = newState;
    }

    @Override
    public void run() {
        SafeCall.run(ConfigSyncer.TAG, this::notifyListeners);
    }

    private void notifyListeners() {
        for (ExperimentListener listener : this.outer.listeners) {
            listener.onStateChanged(false, this.newState);
        }
    }
}
