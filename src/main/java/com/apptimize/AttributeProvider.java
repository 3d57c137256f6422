/*
 * Supplies a condition's value from a snapshot's primary values by one key, writes that key into
 * the condition's JSON, and logs a miss. Its three text constants are built once when the class
 * loads.
 */
package com.apptimize;

import org.json.JSONObject;

/*package*/
class AttributeProvider extends ValueProvider {

    private String key;
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode("")
    };

    public AttributeProvider(String k) {
        key = k;
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
        // Each character is XOR-ed with a mask chosen by its position modulo 5, so the pattern
        // repeats every five characters; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 8;
                    break;
                case 1:
                    mask = 8;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 125;
                    break;
                default:
                    mask = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public Object getValue(ConfigSnapshot2 snapshot) {
        return snapshot.getPrimaryValues().get(key);
    }

    @Override
    public void writeTo(JSONObject obj) {
        // The key goes under the first constant, which is the field that names the attribute.
        obj.put(STRINGS[0], key);
    }

    @Override
    public void onValueMissing() {
        // The key is placed between the other two constants, and the message goes through the
        // gated verbose log.
        Log2.verboseGated(Condition.TAG, STRINGS[1] + key + STRINGS[2]);
    }
}
