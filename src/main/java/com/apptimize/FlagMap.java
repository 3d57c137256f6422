/*
 * Wraps a string-to-boolean map and converts it to and from JSON. The map constructor copies its
 * input into an unmodifiable map; the no-argument constructor uses an empty immutable map.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FlagMap {

    private Map<String, Boolean> flags;

    public FlagMap() {
        this.flags = Collections.emptyMap();
    }

    public FlagMap(final Map<String, Boolean> flags) {
        this.flags = Collections.unmodifiableMap(new HashMap<String, Boolean>(flags));
    }

    public static FlagMap fromJson(final JSONObject object) {
        return new FlagMap(JsonMapper.toMap(object, Boolean.class));
    }

    public JSONObject toJson() {
        return new JSONObject(this.flags);
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }
}
