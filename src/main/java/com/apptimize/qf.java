package com.apptimize;

class qf extends mo {

    final q5 this$2;

    qf(q5 outer) {
        this.this$2 = outer;
    }

    @Override
    public void run() {
        this.this$2.this$1.this$0.h.a(this.this$2.val$url, new al(this));
    }
}
