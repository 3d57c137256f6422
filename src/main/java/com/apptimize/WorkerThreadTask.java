package com.apptimize;

class WorkerThreadTask extends Counter {

    final SafeRunTask outer;

    WorkerThreadTask(SafeRunTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        synchronized (this) {
            Thread thread = this.outer.this$0.worker;
            this.outer.this$0.worker = Thread.currentThread();
            try {
                if (Config.taskMonitor != null) {
                    Config.taskMonitor.onTaskStarted(this.outer.val$runnable);
                }
                this.outer.val$runnable.run();
            } finally {
                if (Config.taskMonitor != null) {
                    Config.taskMonitor.onTaskFinished();
                }
                this.outer.this$0.worker = thread;
            }
        }
    }
}
