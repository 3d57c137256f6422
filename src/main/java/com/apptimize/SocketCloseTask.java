/*
 * Closes EventQueue's socket when it is set, and clears the field only after close succeeds. If
 * close fails, the failure is logged with one of the two messages in d and passed to the queue's
 * listener, and the field keeps the socket. The task runs on whichever thread executes it.
 */
package com.apptimize;

import java.io.IOException;

class SocketCloseTask extends Counter {

    final EventQueue outer;

    /**
     * Filled once by the static block. d[0] is the message for an IOException and d[1] the one for
     * a RuntimeException.
     */
    private static final String[] d;

    SocketCloseTask(EventQueue outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (this.outer.socket != null) {
            try {
                this.outer.socket.close();
                // Not reached when close throws, so a later run tries the same socket again.
                this.outer.socket = null;
            } catch (IOException e) {
                Log2.error(EventQueue.TAG, d[0], e);
                this.outer.listener.onError(e);
            } catch (RuntimeException e2) {
                Log2.error(EventQueue.TAG, d[1], e2);
                this.outer.listener.onError(e2);
            }
        }
    }

    // XOR-decodes the string constants
    static {
        // The outer loop fills two slots in turn. The first pass starts with next at -1, stores
        // into slot 0, then sets slot to 1 and next to 0. The second pass takes case 0, stores
        // into slot 1 and publishes the array to d.
        String[] strings = new String[2];
        String[] slots = strings;
        int slot = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int step = next;
            char[] source = encoded.toCharArray();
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
                        // Each char is XORed with one of five fixed keys, chosen by its position
                        // modulo 5.
                        switch (index % 5) {
                            case 0:
                                key = 64;
                                break;
                            case 1:
                                key = 30;
                                break;
                            case 2:
                                key = 14;
                                break;
                            case 3:
                                key = 79;
                                break;
                            default:
                                key = 63;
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
                // When every char has been processed, the result is interned and stored in the
                // current slot.
                if ((end = end) <= index) {
                    String decoded = new String(chars).intern();
                    int last = end;
                    switch (step) {
                        case 0:
                            slots[slot] = decoded;
                            d = strings;
                            break decode;
                        default:
                            slots[slot] = decoded;
                            slots = strings;
                            slot = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }
}
