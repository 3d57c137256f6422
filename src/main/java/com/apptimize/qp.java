package com.apptimize;

class qp extends mo {

    final gz this$0;

    qp(gz outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
        this.this$0.b();
    }
}
