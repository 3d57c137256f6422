/*
 * Writes one prepared byte frame to the EventQueue's socket while holding the queue's lock, so
 * frames written by tasks sharing that lock go out one at a time. IO and runtime failures are
 * handed to the queue's listener instead of propagating to the runner.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class FrameWriteTask extends Counter {

    final byte[] frame;

    final EventQueue outer;

    FrameWriteTask(EventQueue outer, byte[] frame) {
        this.outer = outer;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            synchronized (this.outer.lock) {
                if (this.outer.socket == null) {
                    // With no socket, the frame is dropped without an error reaching the listener.
                    return;
                }
                OutputStream outputStream = this.outer.socket.getOutputStream();
                outputStream.write(this.frame);
                // Flushing inside the lock sends the whole frame before another writer can take
                // the lock.
                outputStream.flush();
            }
        } catch (IOException e) {
            this.outer.listener.onError(e);
        } catch (RuntimeException e2) {
            this.outer.listener.onError(e2);
        }
    }
}
