package com.apptimize;

class qo extends mo {

    final qy this$1;

    qo(qy outer) {
        this.this$1 = outer;
    }

    @Override
    public void run() {
        synchronized (this) {
            Thread thread = this.this$1.this$0.f;
            this.this$1.this$0.f = Thread.currentThread();
            try {
                if (hx.j != null) {
                    hx.j.d(this.this$1.val$runnable);
                }
                this.this$1.val$runnable.run();
            } finally {
                if (hx.j != null) {
                    hx.j.b();
                }
                this.this$1.this$0.f = thread;
            }
        }
    }
}
