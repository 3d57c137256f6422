/*
 * Queues a built request on the batch uploader when the SDK settings report enabled, first making
 * sure the uploader's handler exists. When settings are disabled it writes a gated debug message
 * naming the builder's owner instead. The flushing mode goes to queueRequestImpl unchanged.
 */
package com.apptimize;

class EntryAddTask extends Counter {
    final BatchUploader uploader;
    final RequestBuilder<?, ?> entryToAddBuilder;
    final SyncMode entryStoreFlushing;
    private static final String message;

    // XOR-decodes the obfuscated message text
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key repeats every five characters by index % 5; for example index 6 gives 6 % 5
            // = 1, so key 8.
            switch (index % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        message = new String(chars).intern();
    }

    EntryAddTask(BatchUploader uploader, RequestBuilder<?, ?> entryToAddBuilder, SyncMode entryStoreFlushing) {
        this.uploader = uploader;
        this.entryToAddBuilder = entryToAddBuilder;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    @Override
    public void run() {
        // Settings are read when the task runs, not when it is built, so a disable in between
        // skips the queueing.
        if (uploader.core.environment.getSettings().isEnabled()) {
            uploader.ensureHandler();
            uploader.queueRequestImpl(entryToAddBuilder, entryStoreFlushing);
            if (!Apptimize.w) return;
        }
        // Reached when settings are disabled; the builder's owner is appended straight after the
        // message with no separator added.
        Log2.debugGated(ApptimizeCore.TAG, message + entryToAddBuilder.getOwner());
    }
}
