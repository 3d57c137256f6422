/*
 * Runs the monitor's check when settings are enabled, giving it up to two attempts. If no attempt
 * succeeds it logs a warning and calls onCheckFailed; in every enabled case it ends with
 * onCheckFinished. With settings disabled it returns before any check and neither callback runs.
 */
package com.apptimize;

class EnvironmentCheckTask extends Counter {
    final EnvironmentMonitor owner;
    final SdkContext env;
    private static final String warningMessage;

    // XOR-decodes the obfuscated message text
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        warningMessage = new String(chars).intern();
    }

    EnvironmentCheckTask(EnvironmentMonitor monitor, SdkContext env) {
        owner = monitor;
        this.env = env;
    }

    @Override
    public void run() {
        // flowState is read once; when it is nonzero the loop stops after a single attempt,
        // whether that attempt succeeded or not.
        int state = MessageUtils.flowState;
        if (!env.getSettings().isEnabled()) return;
        boolean succeeded = false;
        int attempt = 0;
        // up to two attempts, stopping at the first success
        while (attempt < 2) {
            if (owner.runCheck()) {
                succeeded = true;
                if (state == 0) break;
            }
            attempt++;
            if (state != 0) break;
        }
        // Example with flowState 0: the first check fails and attempt becomes 1, the second
        // succeeds and breaks the loop, so no warning is logged.
        if (!succeeded) {
            Log2.warning(EnvironmentMonitor.TAG, EnvironmentCheckTask.warningMessage);
            owner.onCheckFailed();
        }
        owner.onCheckFinished();
    }
}
