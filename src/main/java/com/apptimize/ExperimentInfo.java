/*
 * Reads and writes the audience array of a node's JSON as a list of Conditions. fromJson treats a
 * missing or non-array audience as no conditions. writeTo leaves the key out when there are none,
 * so an empty audience round-trips as an absent key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node's audience block: the targeting conditions that it keeps under one JSON key.
 */
public class ExperimentInfo {
    private static final String KEY = "audience";
    private final List<Condition> conditions;

    ExperimentInfo(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public static ExperimentInfo fromJson(JSONObject json, SdkContext context) {
        return new ExperimentInfo(readConditions(json.optJSONArray(KEY), context));
    }

    static List<Condition> readConditions(JSONArray array, SdkContext context) {
        List<Condition> conditions = new ArrayList<Condition>();
        // A null array ends the loop at once, giving an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            conditions.add(Condition.fromJson(array.getJSONObject(i), context));
        }
        // The list is unmodifiable, so getConditions can return it without copying.
        return Collections.unmodifiableList(conditions);
    }

    public void writeTo(JSONObject json) {
        if (!conditions.isEmpty()) {
            json.put(KEY, Condition.toJsonArray(conditions));
        }
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
