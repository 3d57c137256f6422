package com.apptimize;

class SafeRunTask extends Counter {

    final Counter val$runnable;

    final TaskExecutor this$0;

    SafeRunTask(TaskExecutor outer, Counter runnable) {
        this.this$0 = outer;
        this.val$runnable = runnable;
    }

    @Override
    public void run() {
        SafeCall.run(TaskExecutor.TAG, new WorkerThreadTask(this));
    }
}
