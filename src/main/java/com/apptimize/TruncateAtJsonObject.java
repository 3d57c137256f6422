/*
 * A JSONObject filled at construction with five entries keyed by STRINGS: one holds
 * Integer.MAX_VALUE, and four hold the ordinals of TextUtils.TruncateAt START, MIDDLE, END and
 * MARQUEE. A JSONException while filling is logged with STRINGS[5], and the object stays partly
 * filled.
 */
package com.apptimize;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/*package*/
final class TruncateAtJsonObject extends JSONObject {
    /**
     * This static array is initialized when the class loads, before any constructor runs, so the
     * keys are ready for put.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    TruncateAtJsonObject() {
        try {
            put(STRINGS[1], Integer.MAX_VALUE);
            // Ordinals are stored rather than names, so each value follows the enum's declaration
            // order on the running platform.
            put(STRINGS[0], TextUtils.TruncateAt.START.ordinal());
            put(STRINGS[2], TextUtils.TruncateAt.MIDDLE.ordinal());
            put(STRINGS[4], TextUtils.TruncateAt.END.ordinal());
            put(STRINGS[3], TextUtils.TruncateAt.MARQUEE.ordinal());
        } catch (JSONException ex) {
            Log2.warningGated(Tag.NAME, STRINGS[5], ex);
        }
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
        // The mask depends on the character's index modulo 5, and XOR with the same mask restores
        // the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 109;
                    break;
                case 3:
                    mask = 35;
                    break;
                default:
                    mask = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
