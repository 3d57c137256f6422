/*
 * Holds a settings payload's overrides as a read-only map built by JsonMapper, and turns it back
 * into JSON the same way.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * The override values of a settings payload, by name.
 */
public class Overrides {
    private final Map<Object, Object> values;

    private Overrides(Map<Object, Object> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    public static Overrides fromJson(JSONObject json) {
        return new Overrides(JsonMapper.toMap(json));
    }

    public JSONObject toJson() {
        return JsonMapper.toJsonObject(values);
    }
}
