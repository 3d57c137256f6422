package com.apptimize;

import java.util.Set;

class qj extends mo {

    final int val$sequenceNumber;

    final b0 val$newMetaMetaData;

    final s4 val$newMetaData;

    final us val$previousResultsV3;

    final Set val$variantsForced;

    final u1 val$filterState;

    final ut this$0;

    qj(ut outer, int sequenceNumber, b0 newMetaMetaData, s4 newMetaData, us previousResultsV3, Set variantsForced, u1 filterState) {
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
        b0 currentState = this.this$0.k();
        if (currentState != null && currentState.f().g() > this.val$sequenceNumber && currentState.d() != null && wg.b().equals(currentState.d())) {
            return;
        }
        this.this$0.i.a(this.val$newMetaMetaData);
        ut.access$500(this.this$0, this.val$newMetaData, this.val$previousResultsV3, this.val$newMetaMetaData, this.val$variantsForced, this.val$filterState.a(this.val$sequenceNumber));
    }
}
