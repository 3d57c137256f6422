/*
 * Builds a HashMap that describes a class: the class name under a key chosen by the caller, plus
 * an optional parent activity class name and page adapter position under two fixed keys taken from
 * a static table. The static initializer fills that two-entry table before any constructor can
 * run. The constructor writes the entries once and also keeps each input in a final field for
 * direct access.
 */
package com.apptimize;

import java.util.HashMap;

final class ActivityClassMap extends HashMap<String, Object> {
    final String classKey;
    final Integer pageAdapterPosition;
    final Class parentActivityClass;
    final Class classValue;
    /**
     * Two fixed map keys: keys[1] for the parent activity class name and keys[0] for the page
     * adapter position.
     */
    private static final String[] keys;

    // Decodes the key table.
    static {
        // Each outer pass turns one encoded string into one slot. Step starts at -1, so the
        // default branch fills slot 0 and moves to step 0, which fills slot 1 and publishes the
        // array.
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
                        // The key cycles with position, so pos 0 and pos 5 share a key, and pos 7
                        // uses the same key as pos 2 because 7 % 5 = 2.
                        switch (pos % 5) {
                            case 0:
                                key = 114;
                                break;
                            case 1:
                                key = 53;
                                break;
                            case 2:
                                key = 28;
                                break;
                            case 3:
                                key = 29;
                                break;
                            default:
                                key = 34;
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
                // When pos reaches limit, every character has been transformed and the buffer is
                // interned as the slot value.
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            keys = decoded;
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

    ActivityClassMap(String classKey, Class classValue, Class parentActivityClass, Integer pageAdapterPosition) {
        this.classKey = classKey;
        this.classValue = classValue;
        this.parentActivityClass = parentActivityClass;
        this.pageAdapterPosition = pageAdapterPosition;
        // The class name is stored rather than the Class object; if classKey equals one of the
        // fixed keys, the later put for that key replaces it.
        put(classKey, classValue.getName());
        // A null parent or position leaves its key absent rather than mapped to null.
        if (parentActivityClass != null) {
            put(keys[1], parentActivityClass.getName());
        }
        if (pageAdapterPosition != null) {
            put(keys[0], pageAdapterPosition);
        }
    }
}
