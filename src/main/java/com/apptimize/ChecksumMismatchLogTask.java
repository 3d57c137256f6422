/*
 * Reports a checksum disagreement held by a ResyncTask. When run it reads the saved user identity
 * from the owner's context, logs a warning built from the parent's name, that user id and both
 * checksums, then hands a ChecksumMismatchReport to the owner's reporter under CHECKSUM_MISMATCH.
 */
package com.apptimize;

class ChecksumMismatchLogTask extends Counter {
    final ResyncTask parent;
    private static final String logFormat;

    // XOR-decodes the obfuscated format text
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key repeats every five characters by index % 5; for example index 7 gives 7 % 5
            // = 2, so key 63.
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        logFormat = new String(chars).intern();
    }

    ChecksumMismatchLogTask(ResyncTask check) {
        this.parent = check;
    }

    @Override
    public void run() {
        String userId = UserIdentity.loadSavedValue(parent.owner.context);
        // Format arguments go in this order: name, user id, msgChecksum, then myChecksum, with the
        // two longs boxed for String.format.
        Log2.warning(ServiceMessenger2.TAG, String.format(logFormat, new Object[]{parent.name, userId, Long.valueOf(parent.msgChecksum), Long.valueOf(parent.myChecksum)}));
        parent.owner.reporter.report(ErrorCode.CHECKSUM_MISMATCH, new ChecksumMismatchReport(this, userId));
    }
}
