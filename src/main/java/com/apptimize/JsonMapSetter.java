/*
 * A Setting that exposes the lookups field of a TagStore as a JSON object. getValue converts the
 * current lookups through JsonMapper; setValue parses the JSON back into a map of string
 * collections, turns each collection into an unmodifiable set and replaces the lookups field with
 * an unmodifiable map. lookupKeys holds two strings: the first is the setting's key and the second
 * is the message logged when setValue gets null.
 */
package com.apptimize;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class JsonMapSetter extends Setting<JSONObject> {
    private final TagStore settingsHolder;
    private static final String[] lookupKeys;

    JsonMapSetter(TagStore settingsHolder) {
        this.settingsHolder = settingsHolder;
    }

    @Override
    public String getKey() {
        return lookupKeys[0];
    }

    @Override
    public JSONObject getValue() {
        return JsonMapper.toJsonObject(settingsHolder.lookups);
    }

    @Override
    public void setValue(JSONObject value) {
        final boolean flag = Apptimize.w;
        if (value == null) {
            // With the flag false, a null value only logs and returns, leaving lookups unchanged.
            Log2.info(TagStore.TAG, lookupKeys[1]);
            if (!flag) {
                return;
            }
        }
        // Copy each collection into an unmodifiable set.
        @SuppressWarnings("unchecked")
        final Map<String, Collection<String>> input = (Map<String, Collection<String>>)JsonMapper.fromJson(value);
        final Map<String, Set<String>> output = new HashMap<String, Set<String>>();
        for (Map.Entry<String, Collection<String>> entry : input.entrySet()) {
            // Duplicates in a collection collapse, so ["a", "a", "b"] becomes {a, b}.
            output.put(entry.getKey(), Collections.unmodifiableSet(new HashSet<String>(entry.getValue())));
            if (flag) {
                break;
            }
        }
        // The whole map is replaced rather than edited, so a map returned by an earlier read is
        // left as it was.
        settingsHolder.lookups = Collections.unmodifiableMap(output);
    }

    // Decodes the obfuscated strings.
    static {
        {
            final String[] encoded = { "", "" };
            lookupKeys = new String[encoded.length];
            // Each string is processed on its own, and the key position restarts at index 0 for
            // every string; index 6 gives 6 % 5 = 1 and key 0x3a.
            for (int n = 0; n < encoded.length; n++) {
                char[] buff = encoded[n].toCharArray();
                {
                    for (int i = 0, len = buff.length; i < len; ) {
                        final int mask;
                        switch (i % 5) {
                            case 0:
                                mask = 0x6f;
                                break;
                            case 1:
                                mask = 0x3a;
                                break;
                            case 2:
                                mask = 0x4f;
                                break;
                            case 3:
                                mask = 0x41;
                                break;
                            default:
                                mask = 0x44;
                                break;
                        }
                        final char c = buff[i];
                        final char x = (char) (c ^ mask);

                        buff[i] = x;
                        i++;
                    }
                }
                lookupKeys[n] = new String(buff).intern();
            }
        }
    }

}
