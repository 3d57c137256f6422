/*
 * Holds an immutable configuration record built from a JSON object. fromJson reads one bundle
 * array and two strings under keys from the static STRINGS table, and toJson wraps the record back
 * into JSON through ConfigEntryJson. The static initializer fills the key table when the class
 * loads, so the keys are ready before fromJson can run.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ConfigEntry {
    public final List<ExperimentBundle> variants;
    public final String identifier;
    public final String label;
    /**
     * Lookup keys for fromJson: STRINGS[1] is the bundle array, STRINGS[0] the identifier and
     * STRINGS[2] the label.
     */
    static final String[] STRINGS;

    static {
        String[] encoded = {"", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes an obfuscated literal with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with position; for example, index 7 gives 7 % 5 = 2, so that char is
            // XORed with 69.
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded keys share one String instance.
        return new String(chars).intern();
    }

    private ConfigEntry(List<ExperimentBundle> list, String identifier, String label) {
        // The wrapper blocks changes made through variants, but later changes to the passed list
        // still show through it.
        this.variants = Collections.unmodifiableList(list);
        this.identifier = identifier;
        this.label = label;
    }

    public static ConfigEntry fromJson(JSONObject entry) {
        // getJSONArray and getString throw JSONException when a key is missing, so all three
        // fields are required.
        return new ConfigEntry(ExperimentBundle.fromJsonArray(entry.getJSONArray(STRINGS[1])), entry.getString(STRINGS[0]), entry
            .getString(STRINGS[2]));
    }

    public JSONObject toJson() {
        return new ConfigEntryJson(this);
    }
}
