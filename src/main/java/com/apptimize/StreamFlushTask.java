/*
 * Flushes the debug log's writer and clears its dirty flag once the flush succeeds. With no writer
 * it does nothing, and a failed flush is logged locally, leaving dirty as it was.
 */
package com.apptimize;

class StreamFlushTask extends Counter {
    final DebugLog debugLog;
    private static final String errorMessage;

    // XOR-decodes the obfuscated message text
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        errorMessage = new String(chars).intern();
    }

    StreamFlushTask(DebugLog debugLog) {
        this.debugLog = debugLog;
    }

    @Override
    public void run() {
        if (debugLog.writer == null) return;
        // Locks on the writer object itself, so this flush cannot interleave with other code
        // synchronized on the same writer.
        synchronized (debugLog.writer) {
            try {
                debugLog.writer.flush();
                debugLog.dirty = false;
                return;
            } catch (Exception e) {
                // Exceptions of any kind from flush are caught and logged here, so they do not
                // propagate out of run.
                Log2.errorLocal(DebugLog.TAG, errorMessage, e);
            }
        }
    }
}
