package com.apptimize;

class qc extends mo {

    final ep val$from;

    final ep val$to;

    final aj val$onOtherProcess;

    final ut this$0;

    qc(ut outer, ep from, ep to, aj onOtherProcess) {
        this.this$0 = outer;
        this.val$from = from;
        this.val$to = to;
        this.val$onOtherProcess = onOtherProcess;
    }

    @Override
    public void run() {
        e8.a(ut.h, new qm(this));
    }
}
