/*
 * Supplies a condition's operand by looking up its key in the snapshot's secondary values, and
 * writes that key back into the condition's JSON.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Takes a condition's value from the user data of the evaluation source.
 */
class VariableProvider extends ValueProvider {
    private final String key;

    VariableProvider(String key) {
        this.key = key;
    }

    @Override
    public Object getValue(ConfigSnapshot2 snapshot) {
        // When the key is absent the condition evaluates to null, as ConditionTest checks for
        // "plan".
        return snapshot.getSecondaryValues().get(key);
    }

    @Override
    public void writeTo(JSONObject obj) {
        obj.put(Condition.strings[10], key);
    }
}
