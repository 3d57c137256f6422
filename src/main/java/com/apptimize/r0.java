package com.apptimize;

class r0 extends mo {

    final tn val$node;

    final mr this$1;

    r0(mr outer, tn node) {
        this.this$1 = outer;
        this.val$node = node;
    }

    @Override
    public void run() {
        this.val$node.d();
    }
}
