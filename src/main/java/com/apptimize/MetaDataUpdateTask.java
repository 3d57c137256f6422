package com.apptimize;

import java.util.Set;

class MetaDataUpdateTask extends Counter {

    final int val$sequenceNumber;

    final PendingEvent val$newMetaMetaData;

    final Experiment val$newMetaData;

    final VariableState val$previousResultsV3;

    final Set val$variantsForced;

    final ConfigSnapshot2 val$filterState;

    final ConfigSyncer this$0;

    MetaDataUpdateTask(ConfigSyncer outer, int sequenceNumber, PendingEvent newMetaMetaData, Experiment newMetaData, VariableState previousResultsV3, Set variantsForced, ConfigSnapshot2 filterState) {
        this.this$0 = outer;
        this.val$sequenceNumber = sequenceNumber;
        this.val$newMetaMetaData = newMetaMetaData;
        this.val$newMetaData = newMetaData;
        this.val$previousResultsV3 = previousResultsV3;
        this.val$variantsForced = variantsForced;
        this.val$filterState = filterState;
    }

    @Override
    public void run() {
        PendingEvent currentState = this.this$0.currentState();
        if (currentState != null && currentState.getItem().getVersion() > this.val$sequenceNumber && currentState.getBuild() != null && FileUtil.load().equals(currentState.getBuild())) {
            return;
        }
        this.this$0.currentCache.update(this.val$newMetaMetaData);
        this.this$0.applyExperiment(this.val$newMetaData, this.val$previousResultsV3, this.val$newMetaMetaData, this.val$variantsForced, this.val$filterState.withVersion(this.val$sequenceNumber));
    }
}
