/*
 * Delivers one unenrollment to the app's OnTestEnrollmentChangedListener. run logs the fixed
 * verbose message d under ExperimentManager's log tag, then calls onUnenrolledInTest with the
 * stored test info and reason. The message is prepared once, by the static initializer, when the
 * class loads.
 */
package com.apptimize;

class TestUnenrolledNotifier extends Counter {

    final Apptimize.OnTestEnrollmentChangedListener listener;

    final ApptimizeTestInfo testInfo;

    final Apptimize.UnenrollmentReason reason;

    final ExperimentManager outer;

    /**
     * Assigned only by the static initializer, so it is written exactly once.
     */
    private static final String d;

    TestUnenrolledNotifier(ExperimentManager outer, Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListener, ApptimizeTestInfo apptimizeTestInfo, Apptimize.UnenrollmentReason unenrollmentReason) {
        this.outer = outer;
        this.listener = onTestEnrollmentChangedListener;
        this.testInfo = apptimizeTestInfo;
        this.reason = unenrollmentReason;
    }

    @Override
    public void run() {
        Log2.verbose(ExperimentManager.LOG_TAG, d);
        // Runs on whichever thread executes this Counter, passing the reason given at construction
        // unchanged.
        this.listener.onUnenrolledInTest(this.testInfo, this.reason);
    }

    // XOR-decodes the string constant
    static {
        // Walks the source characters one position per pass, XORing each in place with a key
        // picked by index mod 5 (its own cycle of five, not the enrollment notifier's), then
        // interns the result into d. State 1 stops once index reaches end; state 0 changes one
        // character and advances index.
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
                    switch (index % 5) {
                        case 0:
                            key = 6;
                            break;
                        case 1:
                            key = 126;
                            break;
                        case 2:
                            key = 125;
                            break;
                        case 3:
                            key = 26;
                            break;
                        default:
                            key = 52;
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
                d = decoded;
                break;
            }
            state = 0;
        }
    }
}
