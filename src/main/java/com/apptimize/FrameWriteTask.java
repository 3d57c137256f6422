package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class FrameWriteTask extends Counter {

    final byte[] val$frame;

    final EventQueue this$0;

    FrameWriteTask(EventQueue outer, byte[] frame) {
        this.this$0 = outer;
        this.val$frame = frame;
    }

    @Override
    public void run() {
        try {
            synchronized (this.this$0.lock) {
                if (this.this$0.socket == null) {
                    return;
                }
                OutputStream outputStream = this.this$0.socket.getOutputStream();
                outputStream.write(this.val$frame);
                outputStream.flush();
            }
        } catch (IOException e) {
            this.this$0.listener.onError(e);
        } catch (RuntimeException e2) {
            this.this$0.listener.onError(e2);
        }
    }
}
