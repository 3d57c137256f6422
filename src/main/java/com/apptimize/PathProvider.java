/*
 * Supplies a condition's value from the snapshot's variants, and writes its key when the condition
 * is saved as JSON.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Takes a condition's value from the session history of the evaluation source: the list of maps
 * that ANY_MAP_MATCHES conditions search.
 */
class PathProvider extends ValueProvider {
    private final String key;

    PathProvider(String key) {
        this.key = key;
    }

    @Override
    public Object getValue(ConfigSnapshot2 snapshot) {
        return snapshot.getVariants();
    }

    @Override
    public void writeTo(JSONObject obj) {
        obj.put(Condition.strings[8], key);
    }
}
