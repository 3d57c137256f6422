/*
 * Reads one ViewProperty from a View and stores the value in the tracker's values map, keyed by
 * the property. The static initializer fills a two-entry message table. A JSONException or a
 * ViewException during the read is caught and logged through Log2.warningGated with one of those
 * messages followed by the property name. A failure therefore leaves the map unchanged for that
 * property instead of propagating.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class PropertyValueTask extends Counter {
    final ViewProperty property;
    final View view;
    final ViewTracker2 tracker;
    /**
     * Log message prefixes: strings[1] for JSON failures and strings[0] for view failures.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // Step starts at -1, so the default branch fills slot 0 and moves to step 0. That branch
        // fills slot 1 and publishes the array through strings.
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextStep = -1;
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] current = buffer;
                    int at = pos;
                    while (true) {
                        char ch = current[at];
                        int key;
                        // The key repeats every five characters, so position 6 uses the same key
                        // as position 1 because 6 % 5 = 1.
                        switch (pos % 5) {
                            case 0:
                                key = 124;
                                break;
                            case 1:
                                key = 47;
                                break;
                            case 2:
                                key = 32;
                                break;
                            case 3:
                                key = 106;
                                break;
                            default:
                                key = 123;
                                break;
                        }
                        current[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        current = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

    PropertyValueTask(ViewTracker2 tracker, ViewProperty property, View view) {
        this.tracker = tracker;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // getValue runs before put, so a throw skips the put and leaves any earlier value in
            // place.
            this.tracker.values.put(this.property, this.property.getValue(this.view));
        } catch (JSONException e) {
            // The property name is appended to the message, and the exception is passed through
            // for the log.
            Log2.warningGated(ViewTracker2.TAG, strings[1] + this.property.getName(), e);
        } catch (ViewException e) {
            Log2.warningGated(ViewTracker2.TAG, strings[0] + this.property.getName(), e);
        }
    }
}
