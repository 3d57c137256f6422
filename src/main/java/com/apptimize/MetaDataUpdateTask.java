/*
 * When run, applies one experiment state on ConfigSyncer, unless a newer state written by the same
 * build is already current; otherwise it updates the cache and applies the experiment at this
 * task's version.
 */
package com.apptimize;

import java.util.Set;

class MetaDataUpdateTask extends Counter {

    final int version;

    final PendingEvent event;

    final Experiment experiment;

    final VariableState variableState;

    final Set forcedIds;

    final ConfigSnapshot2 snapshot;

    final ConfigSyncer outer;

    MetaDataUpdateTask(ConfigSyncer outer, int version, PendingEvent event, Experiment experiment, VariableState variableState, Set forcedIds, ConfigSnapshot2 snapshot) {
        this.outer = outer;
        this.version = version;
        this.event = event;
        this.experiment = experiment;
        this.variableState = variableState;
        this.forcedIds = forcedIds;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        PendingEvent currentState = this.outer.currentState();
        // Example: current version 5 and this task 4, both stored by the running build, means
        // skip; if the current build is null or differs, or the current version is 4 or less, the
        // task applies.
        if (currentState != null && currentState.getItem().getVersion() > this.version && currentState.getBuild() != null && FileUtil.getBuild().equals(currentState.getBuild())) {
            return;
        }
        this.outer.currentCache.update(this.event);
        this.outer.applyExperiment(this.experiment, this.variableState, this.event, this.forcedIds, this.snapshot.withVersion(this.version));
    }
}
