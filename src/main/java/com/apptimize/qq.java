package com.apptimize;

class qq extends mo {

    final kf this$1;

    qq(kf outer) {
        this.this$1 = outer;
    }

    @Override
    public void run() {
        synchronized (this) {
            this.this$1.this$0.j = null;
            this.this$1.this$0.j();
        }
    }
}
