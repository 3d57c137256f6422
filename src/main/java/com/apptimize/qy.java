package com.apptimize;

class qy extends mo {

    final mo val$runnable;

    final br this$0;

    qy(br outer, mo runnable) {
        this.this$0 = outer;
        this.val$runnable = runnable;
    }

    @Override
    public void run() {
        e8.a(br.a, new qo(this));
    }
}
