/*
 * Holds a fixed map of named values; every read goes through this object's monitor.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties that the app gives the SDK at its start, which conditions look up and which are
 * resolved into the RESOLVED attributes.
 */
class ValueSource implements Resolver, StateListener {
    private final Map<String, Object> values;

    ValueSource(Map<String, Object> values) {
        // Copied at construction, so later changes to the caller's map never reach conditions.
        this.values = new HashMap<>(values);
    }

    @Override
    public synchronized boolean has(String name) {
        return values.containsKey(name);
    }

    @Override
    public synchronized Object get(String name) {
        return values.get(name);
    }

    @Override
    public synchronized Map<String, Object> resolve() {
        // Returns a new copy each call, so callers may change it without touching this source.
        return new HashMap<>(values);
    }

    @Override
    public void prepare(Syncable item, Counter done) {
        // Nothing to prepare for a config item, so the counter runs at once.
        done.run();
    }
}
