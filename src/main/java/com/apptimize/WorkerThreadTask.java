package com.apptimize;

class WorkerThreadTask extends Counter {

    final SafeRunTask this$1;

    WorkerThreadTask(SafeRunTask outer) {
        this.this$1 = outer;
    }

    @Override
    public void run() {
        synchronized (this) {
            Thread thread = this.this$1.this$0.worker;
            this.this$1.this$0.worker = Thread.currentThread();
            try {
                if (Config.taskMonitor != null) {
                    Config.taskMonitor.onTaskStarted(this.this$1.val$runnable);
                }
                this.this$1.val$runnable.run();
            } finally {
                if (Config.taskMonitor != null) {
                    Config.taskMonitor.onTaskFinished();
                }
                this.this$1.this$0.worker = thread;
            }
        }
    }
}
