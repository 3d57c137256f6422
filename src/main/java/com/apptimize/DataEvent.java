/*
 * Collects named fields through chained put calls and builds an EventJson from them.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds an event of the log whose own fields are named values.
 */
class DataEvent extends RequestBuilder<DataEvent, EventJson> {
    private final HashMap<String, Object> fields = new HashMap<>();

    DataEvent(EventType2 type) {
        super(type);
    }

    /**
     * A repeated name replaces the earlier value, and the builder is returned so calls can be
     * chained.
     */
    DataEvent put(String name, Object value) {
        fields.put(name, value);
        return this;
    }

    @Override
    protected DataEvent self() {
        return this;
    }

    @Override
    public EventJson build() {
        // Passes a copy, so later puts do not change an event already built.
        return new EventJson(this, new HashMap<String, Object>(fields));
    }
}
