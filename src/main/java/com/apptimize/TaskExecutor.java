/*
 * Submits each task to the given executor, wrapped in a SafeRunTask that receives this object as
 * its owner.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

/**
 * Runs tasks on an executor (in order when it has one thread), each so that an exception it throws
 * is logged, and records the thread that is running one.
 */
class TaskExecutor {
    static final String TAG = TaskExecutor.class.getSimpleName();
    /**
     * Volatile, so a thread other than the running one reads its latest value.
     */
    volatile Thread worker;
    private final ExecutorService executor;

    TaskExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    void execute(Counter task) {
        executor.execute(new SafeRunTask(this, task));
    }
}
