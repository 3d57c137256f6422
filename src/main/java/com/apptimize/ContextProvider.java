/*
 * Condition value provider that looks up one key in the snapshot's flags; a missing key gives
 * null.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Takes a condition's value from the session flags of the evaluation source.
 */
class ContextProvider extends ValueProvider {
    private final String key;

    ContextProvider(String key, SdkContext context) {
        this.key = key;
    }

    @Override
    public Object getValue(ConfigSnapshot2 snapshot) {
        return snapshot.getFlags().get(key);
    }

    @Override
    public void writeTo(JSONObject obj) {
        // Writes the key back, so the condition's JSON records where its value comes from.
        obj.put(Condition.strings[13], key);
    }
}
