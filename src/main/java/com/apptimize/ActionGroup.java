/*
 * Wraps one bundle so it can sit in a variant or record, serialises as the bundle's own JSON, and
 * hands that bundle to a style collection.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A variant or record entry that carries a bundle of visual changes.
 */
public class ActionGroup extends Action3 {
    private final ExperimentBundle bundle;

    ActionGroup(ExperimentBundle bundle) {
        this.bundle = bundle;
    }

    public ExperimentBundle getBundle() {
        return bundle;
    }

    @Override
    public JSONObject toJson() {
        return bundle.toJson();
    }

    @Override
    void collectStyles(List<ExperimentBundle> styles) {
        // Adds the bundle itself, not a copy, once per call.
        styles.add(bundle);
    }
}
