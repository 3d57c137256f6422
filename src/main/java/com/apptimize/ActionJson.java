/*
 * Extends JsonEntity with a fixed marker entry on output and a way to merge its own JSON into an
 * array inside another object. Every key it reads or writes comes from KEYS, which the static
 * initializer fills before any method can run. applyJson either reuses an array already in the
 * target or installs a fresh one, depending on the inherited replaceExisting flag, and then
 * appends toJson() only when an action is set. isValid is a static check on a candidate object
 * that rejects null or a missing key.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionJson extends JsonEntity {
    // Encoded strings, decoded in the static initializer
    private static final String[] KEYS;

    static {
        // Builds KEYS one entry per pass of the outer loop. Each pass turns the current text into
        // a char array, XORs every char with a key chosen by its position modulo 5, interns the
        // result, stores it at index, and then sets up the next index and text.
        String[] decoded = new String[7];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        // The first pass has next at -1 and lands in the default case, which fills slot 0. Cases 0
        // to 4 fill slots 1 to 5, and case 5 fills slot 6 and publishes the array, so each of the
        // seven slots is set exactly once.
        outer: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int phase;
            // A one-char text goes straight to the XOR phase; any other length starts in phase 1,
            // which first tests whether pos has reached the end.
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    // Phase 0 is entered only while pos is below end, so end is non-zero here and
                    // this inner loop handles exactly one char each time it is entered.
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 40;
                                break;
                            case 1:
                                key = 99;
                                break;
                            case 2:
                                key = 53;
                                break;
                            case 3:
                                key = 75;
                                break;
                            default:
                                key = 5;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    phase = 1;
                    continue;
                }
                if (end <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            // KEYS is assigned only after its last slot is written, so no reader
                            // sees a partly filled array.
                            KEYS = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                phase = 0;
            }
        }
    }

    public ActionJson(JSONObject json) {
        super(json);
    }

    @Override
    public void fillJson(JSONObject json) {
        // super runs first, so this put, which replaces any existing mapping, wins if the
        // superclass wrote the same key.
        super.fillJson(json);
        json.put(KEYS[6], KEYS[5]);
    }

    @Override
    public void applyJson(JSONObject original) {
        boolean created = false;
        // Find or create the target array
        JSONArray settings = null;
        // With the key present and replaceExisting false, the existing array is reused and this
        // entry goes after its current items; otherwise a new empty array is stored, replacing
        // whatever was there.
        if (original.has(KEYS[2])) {
            settings = original.getJSONArray(KEYS[3]);
            // Reuse the existing array unless replaceExisting is set
            if (replaceExisting == false) {
                created = false;
            }
            else {
                // Otherwise, in the next steps the old array will be replaced
                created = true;
            }
        }
        else {
            created = true;
        }
        // created is true for a missing key or for replaceExisting, and only then is a new array
        // written into original.
        if (created) {
            settings = new JSONArray();
            original.put(KEYS[1], settings);
        }

        // Append to this array if we have an action
        if (getAction() != null) {
            // With no action nothing is appended, but a newly created array is still left
            // installed in original.
            settings.put(toJson());
        }
    }

    @Override
    public String toString() {
        // Appends a fixed suffix to the superclass text.
        return super.toString() + KEYS[0];
    }

    public static boolean isValid(JSONObject json) {
        // Being static, this can be called on raw input before an ActionJson is built, and it
        // returns false for null instead of throwing.
        if (json == null) {
            return false;
        }

        // The key must be present with a value
        Object data = json.opt(KEYS[4]);
        // opt gives null only for an absent key, so a key mapped to JSONObject.NULL still counts
        // as present.
        if (data == null) {
            return false;
        }
        return true;
    }
}
