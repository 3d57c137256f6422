/*
 * Runs SDK tasks one at a time on a single daemon thread that takes them from an unbounded
 * blocking queue in FIFO order. The singleton and its thread are created on first use. start
 * blocks on a latch handed to ThreadStartTask, then sets mode to SECONDARY. schedule queues a task
 * without waiting. runAndWait blocks the caller until its task has run.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The SDK's scheduler: one thread of its own that runs the scheduled tasks in order.
 */
class Scheduler2 {
    private static final String TAG = Scheduler2.class.getSimpleName();

    static volatile Mode mode;
    private static Scheduler2 instance;

    Thread thread;
    volatile long threadId;
    volatile boolean started;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    static synchronized Scheduler2 getInstance() {
        if (instance == null) {
            instance = new Scheduler2();
            instance.start();
        }
        return instance;
    }

    private void start() {
        // getInstance returns only after ThreadStartTask counts this latch down or the wait is
        // interrupted.
        CountDownLatch latch = new CountDownLatch(1);
        thread = new Thread(new ThreadStartTask(this, latch), TAG);
        thread.setDaemon(true);
        thread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; start then goes on without waiting further.
            Thread.currentThread().interrupt();
        }
        mode = Mode.SECONDARY;
    }

    void runLoop() {
        while (true) {
            Runnable task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                // An interrupt ends the loop, and with it the thread.
                return;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                Log2.errorGated(TAG, task.getClass().getSimpleName(), e);
            }
        }
    }

    /** Queues the task and returns at once. */
    static void schedule(Counter task) {
        getInstance().queue.add(task);
    }

    /** Runs the task on the scheduler's thread and returns when it has run. */
    static void runAndWait(Counter task) {
        Scheduler2 scheduler = getInstance();
        // Running inline avoids a deadlock: otherwise the scheduler thread would wait on a future
        // that only it can run.
        if (scheduler.isCurrentThread()) {
            task.run();
            return;
        }
        // The FutureTask captures the task's exception, so the catch in runLoop never sees it; it
        // is logged below from getCause instead.
        FutureTask<Void> future = new FutureTask<Void>(task, null);
        scheduler.queue.add(future);
        try {
            future.get();
        } catch (InterruptedException e) {
            // An interrupted caller stops waiting, but the queued task still runs later.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Log2.errorGated(TAG, task.getClass().getSimpleName(), e.getCause());
        }
    }

    long now() {
        return System.currentTimeMillis();
    }

    void post(Executor executor, Runnable task) {
        executor.execute(task);
    }

    boolean isCurrentThread() {
        return Thread.currentThread().getId() == threadId;
    }

    /** Logs a warning when called off the scheduler's thread. */
    void checkThread() {
        if (!isCurrentThread()) {
            Log2.warningGated(TAG, Thread.currentThread().getName(), new IllegalStateException());
        }
    }
}
