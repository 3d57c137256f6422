/*
 * Holds a tracking action's array values read only, and turns them back into a JSON array on
 * demand.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * One tracking action of a settings payload: the values of its JSON array.
 */
public class Action2 {
    private final List<Object> values;

    private Action2(List<Object> values) {
        // Callers get a view that rejects changes.
        this.values = Collections.unmodifiableList(values);
    }

    public static Action2 fromJson(JSONArray json) {
        return new Action2(JsonMapper.toList(json));
    }

    public JSONArray toJson() {
        return JsonMapper.toJsonArray(values);
    }
}
