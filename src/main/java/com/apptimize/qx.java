package com.apptimize;

class qx extends mo {

    final us val$newResultsV3;

    final ut this$0;

    qx(ut outer, us newResultsV3) {
        this.this$0 = outer;
        this.val$newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        e8.a(ut.h, new qz(this));
    }
}
