/*
 * Wraps one Executor: every dispatched task goes straight to it, with no queuing or error handling
 * of its own.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Hands ExperimentManager's work to its executor.
 */
class Dispatcher {
    private final Executor executor;

    Dispatcher(Executor executor) {
        this.executor = executor;
    }

    void dispatch(Runnable task) {
        executor.execute(task);
    }
}
