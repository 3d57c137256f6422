/*
 * Records the running thread's id and marks the scheduler started before counting down the latch,
 * so a thread awaiting that latch sees both values set. It then enters runLoop on the same thread.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ThreadStartTask extends Counter {
    final Scheduler2 scheduler;
    final CountDownLatch threadConditionLatch;

    ThreadStartTask(Scheduler2 scheduler, CountDownLatch threadConditionLatch) {
        this.scheduler = scheduler;
        this.threadConditionLatch = threadConditionLatch;
    }

    @Override
    public void run() {
        scheduler.threadId = Thread.currentThread().getId();
        this.scheduler.started = true;
        this.threadConditionLatch.countDown();
        this.scheduler.runLoop();
    }
}
