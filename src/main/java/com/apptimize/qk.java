package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class qk extends mo {

    final byte[] val$frame;

    final sw this$0;

    qk(sw outer, byte[] frame) {
        this.this$0 = outer;
        this.val$frame = frame;
    }

    @Override
    public void run() {
        try {
            synchronized (this.this$0.e) {
                if (this.this$0.g == null) {
                    return;
                }
                OutputStream outputStream = this.this$0.g.getOutputStream();
                outputStream.write(this.val$frame);
                outputStream.flush();
            }
        } catch (IOException e) {
            this.this$0.a.a(e);
        } catch (RuntimeException e2) {
            this.this$0.a.a(e2);
        }
    }
}
