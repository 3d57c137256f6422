/*
 * A runnable that, when run, hands SafeCall.run a RequestTask wrapping itself, using
 * DeveloperModeCheck's log tag and the string d. The string d is built once, when the class loads.
 */
package com.apptimize;

class GuidRequestTask extends Counter {

    final ResultListener apiClient;

    final String guid;

    final DeveloperModeCheck check;

    /**
     * Assigned only by the static block, then constant for the life of the class.
     */
    private static final String d;

    GuidRequestTask(DeveloperModeCheck outer, ResultListener apiClient, String guid) {
        this.check = outer;
        this.apiClient = apiClient;
        this.guid = guid;
    }

    @Override
    public void run() {
        // RequestTask receives this whole task, so it can reach the client, guid and check held
        // here.
        SafeCall.run(DeveloperModeCheck.logTag, new RequestTask(this), d);
    }

    // XOR-decodes the string constant
    static {
        // The characters are XORed in place in a char array, each with one of five keys chosen by
        // its index modulo 5.
        char[] source = "".toCharArray();
        int length = source.length;
        int index = 0;
        int end = length;
        char[] chars = source;
        int state;
        // The state drives the loop: state 0 decodes and state 1 checks for the end. A
        // one-character input starts by decoding.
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
                            key = 40;
                            break;
                        case 1:
                            key = 28;
                            break;
                        case 2:
                            key = 81;
                            break;
                        case 3:
                            key = 118;
                            break;
                        default:
                            key = 31;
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
                // The decoded array becomes an interned String, so equal texts share one instance.
                String decoded = new String(chars).intern();
                int last = end;
                d = decoded;
                break;
            }
            state = 0;
        }
    }
}
