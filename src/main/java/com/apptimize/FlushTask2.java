package com.apptimize;

class FlushTask2 extends Counter {
    final FlushScheduler owner;

    FlushTask2(FlushScheduler scheduler) {
        this.owner = scheduler;
    }

    @Override
    public void run() {
        owner.flush();
    }
}
