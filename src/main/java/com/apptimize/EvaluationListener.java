/*
 * Forwards ConfigSyncer callbacks to ExperimentManager.
 */
package com.apptimize;

import java.util.Collections;

/**
 * ExperimentManager's listener on ConfigSyncer: reports enrollment changes between snapshots and
 * finishes each evaluation.
 */
class EvaluationListener implements ExperimentListener {
    final ExperimentManager manager;

    EvaluationListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onExperimentsUpdated(ExperimentSnapshot oldsnap, ExperimentSnapshot newsnap, VariableChangeSet changedVariables) {
        // Diffs even when either snapshot is null; tags are fetched only for the keys of a
        // non-null new snapshot.
        manager.diffExperiments(oldsnap, newsnap);
        if (newsnap != null) {
            manager.tagStore.fetch(newsnap.getKeys());
        }
    }

    @Override
    public void onStateChanged(boolean flag, VariableState state) {
        // Passes the flag and variable state straight through to end the refresh.
        manager.finishRefresh(flag, state);
    }

    @Override
    public void onReset() {
        // A reset clears overrides by applying two empty maps.
        manager.applyOverrides(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }
}
