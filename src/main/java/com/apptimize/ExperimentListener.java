/*
 * Callbacks that receive experiment updates as old and new snapshots with the changed variables,
 * along with state changes and resets.
 */
package com.apptimize;

public interface ExperimentListener {

    void onExperimentsUpdated(ExperimentSnapshot oldsnap, ExperimentSnapshot newsnap, VariableChangeSet changedVariables);
    void onStateChanged(boolean flag, VariableState state);
    void onReset();
}
