/*
 * Serves as the base for the SDK's timing events: a subclass supplies the event name and extra
 * fields, and toJson writes the shared name, time and elapsed keys before asking the subclass for
 * the rest.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A timed report of the SDK's own (when, and how long something took), written as JSON under its name.
 */
abstract class BaseEvent {
    private final long time;
    private final double elapsed;

    BaseEvent(long time, double elapsed) {
        this.time = time;
        this.elapsed = elapsed;
    }

    protected abstract void putFields(JSONObject json) throws JSONException;

    protected abstract String getEventName();

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("name", getEventName()).put("time", time).put("elapsed", elapsed);
        // Runs after the shared keys are written, so a subclass that puts one of those keys
        // replaces its value.
        putFields(json);
        return json;
    }
}
