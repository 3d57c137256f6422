/*
 * Wraps a completion callback. run writes a verbose line under ConfigSyncer's tag and then runs
 * the callback on the same thread, so the log line always comes first.
 */
package com.apptimize;

class CompletionLoggingTask extends Counter {

    final Counter completionCallback;

    final ConfigSyncer syncer;

    /**
     * Set once by the static block below, when the class is initialized and before any run can log
     * it.
     */
    private static final String message;

    CompletionLoggingTask(ConfigSyncer syncer, Counter completionCallback) {
        this.syncer = syncer;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        Log2.verbose(ConfigSyncer.TAG, message);
        this.completionCallback.run();
    }

    // XOR-decodes the string constant
    static {
        char[] source = "".toCharArray();
        int length = source.length;
        int index = 0;
        int end = length;
        char[] chars = source;
        int state;
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] target = chars;
                int position = index;
                while (true) {
                    char c = target[position];
                    int key;
                    // The key for each character is chosen by its index modulo 5, so the five keys
                    // repeat along the text.
                    switch (index % 5) {
                        case 0:
                            key = 3;
                            break;
                        case 1:
                            key = 121;
                            break;
                        case 2:
                            key = 116;
                            break;
                        case 3:
                            key = 22;
                            break;
                        default:
                            key = 55;
                            break;
                    }
                    target[position] = (char) (c ^ key);
                    index++;
                    if ((end = end) != 0) {
                        break;
                    }
                    target = chars;
                    position = end;
                }
                state = 1;
                continue;
            }
            if ((end = end) <= index) {
                String decoded = new String(chars).intern();
                int last = end;
                message = decoded;
                break;
            }
            state = 0;
        }
    }
}
