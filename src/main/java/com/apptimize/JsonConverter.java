/*
 * The serialize method parses one JSON text with JSONTokener and returns it cast to the
 * converter's class, throwing JSONException on a mismatch. For example, "3" parses to an Integer,
 * so INTEGER accepts it. FLOAT first converts any number, so "3" becomes 3.0f.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * A JSON value type of view properties: its name, its Java class, and how a JSON text becomes a value.
 */
public class JsonConverter<T> {
    public static final JsonConverter<Boolean> BOOLEAN = new JsonConverter<Boolean>("boolean", Boolean.class);
    public static final JsonConverter<Integer> INTEGER = new JsonConverter<Integer>("integer", Integer.class);
    public static final JsonConverter<Float> FLOAT = new JsonConverter<Float>("float", Float.class);
    public static final JsonConverter<String> STRING = new JsonConverter<String>("string", String.class);
    private final String name;
    private final Class<T> type;

    JsonConverter(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    protected T serialize(String value) {
        Object parsed = new JSONTokener(value).nextValue();
        // Only FLOAT converts numbers, so INTEGER rejects a decimal text such as 3.5.
        if (type == Float.class && parsed instanceof Number) {
            parsed = ((Number) parsed).floatValue();
        }
        if (!type.isInstance(parsed)) {
            // The message names the converter, for example "true is not a integer".
            throw new JSONException(value + " is not a " + name);
        }
        return type.cast(parsed);
    }
}
