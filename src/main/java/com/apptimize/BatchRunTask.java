/*
 * Runs one numbered batch of Counter tasks taken from the BatchSender's pendingBatches map, in
 * list order.
 */
package com.apptimize;

import java.util.List;

class BatchRunTask extends Counter {
    final BatchSender batchSender;
    final int batchNumber;

    BatchRunTask(BatchSender batchSender, int batchNumber) {
        this.batchSender = batchSender;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        // The entry is removed before it runs, so a second run for the same number finds null and
        // does nothing unless the batch was stored again.
        List<Counter> list = this.batchSender.pendingBatches.remove(Integer.valueOf(this.batchNumber));
        if (list != null) {
            for (Counter counter : list) {
                counter.run();
                if (Apptimize.w) {
                    return;
                }
            }
        }
    }
}
