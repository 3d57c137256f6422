package com.apptimize;

class qs extends mo {

    final dq this$0;

    qs(dq outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
        synchronized (this.this$0.c) {
            this.this$0.e = true;
        }
        this.this$0.f.run();
    }
}
