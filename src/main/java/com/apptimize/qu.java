package com.apptimize;

import java.util.Iterator;

class qu extends mo {

    final p8 this$1;

    qu(p8 outer) {
        this.this$1 = outer;
    }

    @Override
    public void run() {
        boolean stopAfterFirst = ic.f;
        Iterator it = this.this$1.this$0.u.iterator();
        while (it.hasNext()) {
            ((u6) it.next()).a();
            if (stopAfterFirst) {
                return;
            }
        }
    }
}
