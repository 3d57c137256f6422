/*
 * Ensures the uploader's handler exists, then blocks for at most one second on the latch; an
 * interrupt ends the wait and restores the thread's interrupt flag.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchWaitTask extends Counter {
    final BatchUploader uploader;
    final CountDownLatch latch;

    LatchWaitTask(BatchUploader uploader, CountDownLatch latch) {
        this.uploader = uploader;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            uploader.ensureHandler();
            this.latch.await(1L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
