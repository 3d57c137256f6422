/*
 * Builds a JSONObject describing an ApptimizeVar: its name and the given type, the variable's own
 * default when it has one, and the supplied defaultValue stored under a key that depends on its
 * form. Property keys come from a table that a static initializer decodes once when the class
 * loads.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VariableJson extends JSONObject {
    final SyncManager syncManager;
    final ApptimizeVar apptimizeVar;
    final String type;
    final Object defaultValue;
    /**
     * Filled by the static block before any constructor can run; the constructor reads indexes 0
     * to 8, so the table must keep nine entries.
     */
    private static final String[] keys;

    VariableJson(
            SyncManager syncManager,
            ApptimizeVar apptimizeVar,
            String type,
            Object defaultValue) throws JSONException {
        this.syncManager = syncManager;
        this.apptimizeVar = apptimizeVar;
        this.type = type;
        this.defaultValue = defaultValue;
        put(keys[0], VariableAccessor.getName(this.apptimizeVar));
        put(keys[8], this.type);
        if (VariableAccessor.getDefaultValue(this.apptimizeVar) != null)
            put(keys[1], VariableAccessor.getDefaultValue(this.apptimizeVar));

        // A null defaultValue wins over the type; a type equal to keys[7] expects a List, a type
        // equal to keys[2] expects a Map<String, Object>, and any other value is stored as it is.
        if (this.defaultValue == null) {
            put(keys[4], NULL);
        } else if (keys[7].equals(this.type)) {
            put(keys[6], new JSONArray((List) this.defaultValue));
        } else if (keys[2].equals(this.type)) {
            JSONObject jo = new JSONObject();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) this.defaultValue).entrySet()) {
                // org.json drops a key whose value is put as null, so null map values are written
                // as JSONObject.NULL to keep the key present.
                if (e.getValue() == null)
                    jo.put(e.getKey(), NULL);
                else
                    jo.put(e.getKey(), e.getValue());
            }
            put(keys[5], jo);
        } else {
            put(keys[3], this.defaultValue);
        }
    }

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        keys = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            keys[n] = decode(encoded[n]);
        }
    }

    // Reverses the positional XOR applied to the key table entries.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            // The mask repeats every five characters; for example, position 6 gives 6 % 5 = 1, so
            // mask 7.
            switch (n % 5) {
                case 0:
                    mask = 87;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 24;
                    break;
                case 3:
                    mask = 75;
                    break;
                default:
                    mask = 47;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        // Interning makes equal decoded keys share one String instance.
        return new String(chars).intern();
    }
}
