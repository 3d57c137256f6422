/*
 * Routes log lines to the writer of the current listener and keeps at most one pending flush task
 * per listener.
 */
package com.apptimize;

import java.io.IOException;
import java.io.Writer;

/**
 * The SDK's debug log: while a DebugLog listens, its lines go to that log's writer, which a
 * {@link StreamFlushTask} flushes in the background.
 */
class DebugLog {
    static final String TAG = DebugLog.class.getSimpleName();

    static volatile DebugLog listener;

    final Writer writer;
    boolean dirty;

    DebugLog(Writer writer) {
        this.writer = writer;
    }

    static void log(String message) {
        // Reads the volatile listener once, so a swap mid-call cannot mix two logs; with no
        // listener set the line is dropped.
        DebugLog target = listener;
        if (target == null) {
            return;
        }
        synchronized (target.writer) {
            try {
                target.writer.write(message + "\n");
            } catch (IOException e) {
                // A failed write is logged locally and queues no flush.
                Log2.errorLocal(TAG, e.toString());
                return;
            }
            // Once dirty is set, later lines only append; a new StreamFlushTask is queued only
            // after dirty has been cleared.
            if (target.dirty) {
                return;
            }
            target.dirty = true;
        }
        BackgroundExecutors.executor.execute(new StreamFlushTask(target));
    }
}
