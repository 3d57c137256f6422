/*
 * Serializes a value to a JSONObject by taking the base JsonConverter output and adding a nested
 * object under the STRINGS[1] key. That nested object holds each child converter's serialization
 * of the same value, keyed by the name it was registered under. The constructor copies the child
 * map, so later changes to the caller's map have no effect here.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A {@link JsonConverter} that combines the output of several converters, one for each individual value.
 */
public class CompositeConverter extends JsonConverter<JSONObject> {
    private Map<String, JsonConverter<?>> converters = new HashMap<>();
    private static final String[] STRINGS = {
            decode(""),
            decode("")
    };

    CompositeConverter(Map<String, JsonConverter<?>> converters) {
        super(STRINGS[0], JSONObject.class);
        this.converters = new HashMap<>(converters);
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 22;
                    break;
                case 1:
                    mask = 64;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 52;
                    break;
                default:
                    mask = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    protected JSONObject serialize(String value) {
        int flag = Counter.count;
        JSONObject json = super.serialize(value);

        JSONObject extra = new JSONObject();
        // HashMap iteration order decides the order in which children run. With Counter.count
        // nonzero, only one child is serialized.
        for (Map.Entry<String, JsonConverter<?>> entry : converters.entrySet()) {
            extra.put(entry.getKey(), entry.getValue().serialize(value));
            if (flag != 0) {
                break;
            }
        }

        json.put(STRINGS[1], extra);

        // When the count is nonzero, it is set to the value read on entry plus one.
        if (Counter.count != 0) {
            flag++;
            Counter.count = flag;
        }

        return json;
    }

}
