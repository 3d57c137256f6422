package com.apptimize;

import java.net.URI;

class r1 extends mo {

    final URI val$uri;

    final int val$batchNumber;

    final ky this$0;

    r1(ky outer, URI uri, int batchNumber) {
        this.this$0 = outer;
        this.val$uri = uri;
        this.val$batchNumber = batchNumber;
    }

    @Override
    public void run() {
        ky.access$100(this.this$0, this.val$uri, this.val$batchNumber);
    }
}
