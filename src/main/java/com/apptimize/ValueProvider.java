/*
 * Base class of condition value sources: subclasses return the compared value from a
 * ConfigSnapshot2 and write their own keys into the condition's JSON.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Where a condition takes the value that it compares: one kind of value of the evaluation source.
 */
abstract class ValueProvider {

    public abstract Object getValue(ConfigSnapshot2 snapshot);

    public abstract void writeTo(JSONObject obj);

    /**
     * Defaults to false, and onValueMissing to doing nothing; subclasses override only what they
     * need.
     */
    public boolean isVersion(ConfigSnapshot2 snapshot) {
        return false;
    }

    public void onValueMissing() {
    }
}
