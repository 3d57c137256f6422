/*
 * Wraps a WorkerThreadTask built from this task in SafeCall, so a runtime exception it throws is
 * logged under TaskExecutor's tag.
 */
package com.apptimize;

class SafeRunTask extends Counter {

    final Counter runnable;

    final TaskExecutor executor;

    SafeRunTask(TaskExecutor executor, Counter runnable) {
        this.executor = executor;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        SafeCall.run(TaskExecutor.TAG, new WorkerThreadTask(this));
    }
}
