package com.apptimize;

final class qw extends mo {

    final mk val$preprocessors;

    final mo val$completionCallback;

    final sy val$metaData;

    qw(mk preprocessors, mo completionCallback, sy metaData) {
        this.val$preprocessors = preprocessors;
        this.val$completionCallback = completionCallback;
        this.val$metaData = metaData;
    }

    @Override
    public void run() {
        if (this.val$preprocessors == null) {
            this.val$completionCallback.run();
            if (!ic.f) {
                return;
            }
        }
        ((vv) this.val$preprocessors.b()).a(this.val$metaData, ut.b(this.val$metaData, this.val$preprocessors.a(), this.val$completionCallback));
    }
}
