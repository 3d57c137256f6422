/*
 * Delivers one enrollment to the app's OnTestEnrollmentChangedListener. run logs the fixed verbose
 * message d under ExperimentManager's log tag, then calls onEnrolledInTest with the stored test
 * info. The message is prepared once, by the static initializer, when the class loads.
 */
package com.apptimize;

class TestEnrolledNotifier extends Counter {

    final Apptimize.OnTestEnrollmentChangedListener listener;

    final ApptimizeTestInfo testInfo;

    final ExperimentManager outer;

    /**
     * Assigned only by the static initializer, so it is written exactly once.
     */
    private static final String d;

    TestEnrolledNotifier(ExperimentManager outer, Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListener, ApptimizeTestInfo apptimizeTestInfo) {
        this.outer = outer;
        this.listener = onTestEnrollmentChangedListener;
        this.testInfo = apptimizeTestInfo;
    }

    @Override
    public void run() {
        Log2.verbose(ExperimentManager.LOG_TAG, d);
        // Runs on whichever thread executes this Counter.
        this.listener.onEnrolledInTest(this.testInfo);
    }

    // XOR-decodes the string constant
    static {
        // Walks the source characters one position per pass, XORing each in place with a key
        // picked by index mod 5, then interns the result into d. The state variable alternates the
        // two steps: in state 1 it stops once index reaches end, and in state 0 it changes one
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
                            key = 30;
                            break;
                        case 1:
                            key = 27;
                            break;
                        case 2:
                            key = 96;
                            break;
                        case 3:
                            key = 68;
                            break;
                        default:
                            key = 3;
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
