/*
 * Runs the wrapped runnable while recording the current thread as the executor's worker, and
 * reports start and finish to the task monitor when one is set. The finally block puts back the
 * previous worker and reports finish even when the runnable throws.
 */
package com.apptimize;

class WorkerThreadTask extends Counter {

    final SafeRunTask outer;

    WorkerThreadTask(SafeRunTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        synchronized (this) {
            // The earlier value is saved so it can be restored once the runnable returns or fails.
            Thread thread = this.outer.executor.worker;
            this.outer.executor.worker = Thread.currentThread();
            try {
                if (Config.taskMonitor != null) {
                    Config.taskMonitor.onTaskStarted(this.outer.runnable);
                }
                this.outer.runnable.run();
            } finally {
                if (Config.taskMonitor != null) {
                    Config.taskMonitor.onTaskFinished();
                }
                this.outer.executor.worker = thread;
            }
        }
    }
}
