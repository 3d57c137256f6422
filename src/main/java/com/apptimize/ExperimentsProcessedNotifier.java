/*
 * A task that tells the experiments-processed listeners that processing has finished. run logs d
 * at verbose level under ExperimentManager's tag, then calls each listener in list order. When
 * Apptimize.w is true it stops after the first listener. The static block assigns d once, when the
 * class is initialized.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

class ExperimentsProcessedNotifier extends Counter {

    /**
     * This is a raw list. Each element is cast as it is called, so an element of another type
     * fails at that point with ClassCastException.
     */
    final List listeners;

    final ExperimentManager outer;

    private static final String d;

    ExperimentsProcessedNotifier(ExperimentManager outer, List listeners) {
        this.outer = outer;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        // Read once per run, so a change during the loop does not affect this run.
        boolean stopAfterFirst = Apptimize.w;
        Log2.verbose(ExperimentManager.LOG_TAG, d);
        Iterator it = this.listeners.iterator();
        // A listener that throws ends the loop, and the listeners after it are not called.
        while (it.hasNext()) {
            ((Apptimize.OnExperimentsProcessedListener) it.next()).onExperimentsProcessed();
            if (stopAfterFirst) {
                break;
            }
        }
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
                    switch (index % 5) {
                        case 0:
                            key = 89;
                            break;
                        case 1:
                            key = 6;
                            break;
                        case 2:
                            key = 11;
                            break;
                        case 3:
                            key = 14;
                            break;
                        default:
                            key = 56;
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
                // The result is interned and assigned to d before the loop ends.
                String decoded = new String(chars).intern();
                int last = end;
                d = decoded;
                break;
            }
            state = 0;
        }
    }
}
