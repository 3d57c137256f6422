package com.apptimize;

class EntryAddTask extends Counter {
    final BatchUploader uploader;
    final SyncRequest entryToAddBuilder;
    final SyncMode entryStoreFlushing;
    private static final String message;

    // XOR-decodes the obfuscated message text
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int key;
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
        } while (index < chars.length);
        message = new String(chars).intern();
    }

    EntryAddTask(BatchUploader uploader, SyncRequest entryToAddBuilder, SyncMode entryStoreFlushing) {
        this.uploader = uploader;
        this.entryToAddBuilder = entryToAddBuilder;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    @Override
    public void run() {
        if (uploader.owner.environment.getSettings().isEnabled()) {
            BatchUploader._access$100(uploader);
            BatchUploader._access$600(uploader, entryToAddBuilder, entryStoreFlushing);
            if (!EventJson.flowFlag) return;
        }
        uploader.owner.entryQueue.enqueue(message, entryToAddBuilder, entryStoreFlushing);
    }
}
