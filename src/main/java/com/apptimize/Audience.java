/*
 * Reads and writes a node's condition list under the "conditions" key, at the same level as the
 * node's other keys.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A node's condition block: the targeting conditions that it keeps under one JSON key.
 */
public class Audience {
    private static final String KEY = "conditions";
    private final List<Condition> conditions;

    private Audience(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public static Audience fromJson(JSONObject json, SdkContext context) {
        // An absent key gives a null array to readConditions.
        return new Audience(ExperimentInfo.readConditions(json.optJSONArray(KEY), context));
    }

    public void writeTo(JSONObject json) {
        // An empty list writes no key, so an empty block and a missing one serialise alike.
        if (!conditions.isEmpty()) {
            json.put(KEY, Condition.toJsonArray(conditions));
        }
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
