package com.apptimize;

class qr extends mo {

    final co this$0;

    qr(co outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
        this.this$0.a.set(null);
    }
}
