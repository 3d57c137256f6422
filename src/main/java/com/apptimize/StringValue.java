/*
 * Holds a string experiment value together with its "defaultString", adding that one key on top of
 * what ExperimentValue parses and writes, so fromJson and toJson round-trip the same JSON object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A string variable's value, with the default string that the server knows the variable by.
 */
public class StringValue extends ExperimentValue {
    private final String stringValue;

    public StringValue(String name, String type, Object value, boolean usesDefault, String stringValue) {
        super(name, type, value, usesDefault);
        this.stringValue = stringValue;
    }

    /**
     * The base fields are parsed first from the same object, then "defaultString" is read;
     * getString throws JSONException when that key is absent, so such an entry fails as a whole.
     */
    public static StringValue fromJson(JSONObject json) throws JSONException {
        ExperimentValue base = ExperimentValue.fromJson(json);
        return new StringValue(base.getName(), base.getType(), base.getValue(), base.usesDefault(), json.getString("defaultString"));
    }

    public String getStringValue() {
        return stringValue;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("defaultString", stringValue);
    }
}
