/*
 * Asks the timing source to schedule a sync each time this task runs.
 */
package com.apptimize;

class FlushTask2 extends Counter {
    final TimingSource owner;

    FlushTask2(TimingSource scheduler) {
        this.owner = scheduler;
    }

    @Override
    public void run() {
        owner.scheduleSync();
    }
}
