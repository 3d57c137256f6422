/*
 * Carries one variable setting and converts it to and from JSON with the keys name, type, value
 * and default.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable's value as a variant or record sets it: its name, type and value, or the code's
 * default value.
 */
public class ExperimentValue extends Action3 {
    private final String name;
    private final String type;
    private final Object value;
    private final boolean usesDefault;

    public ExperimentValue(String name, String type, Object value, boolean usesDefault) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.usesDefault = usesDefault;
    }

    public static ExperimentValue fromJson(JSONObject json) throws JSONException {
        // A missing name throws. A missing type gives null, a missing default gives false, and
        // value is converted through JsonMapper.
        return new ExperimentValue(json.getString("name"), json.optString("type", null),
                JsonMapper.fromJson(json.opt("value")), json.optBoolean("default"));
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean usesDefault() {
        return usesDefault;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // JSONObject.wrap turns maps, collections and arrays into JSON types. put with a null type
        // removes the key, so the output then has no type.
        return new JSONObject().put("name", name).put("type", type)
                .put("value", JSONObject.wrap(value)).put("default", usesDefault);
    }
}
