/*
 * Holds an action's JSON source and reads its trigger and action lazily. Each getter and
 * writeFields first calls prepare, which fills both fields once and leaves them fixed after that.
 * Subclasses supply the title, the message and their own JSON output.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action of a visual change: what it runs (an event name) when its trigger fires, read from JSON
 * when first needed and written back to JSON.
 */
abstract class BaseEvent2 {
    private static final String TRIGGER = "trigger";
    private static final String ACTION = "action";

    private final JSONObject source;
    private String trigger;
    private Object action;

    BaseEvent2(JSONObject source) {
        this.source = source;
    }

    /**
     * A null trigger marks "not read yet"; optString never gives null, so the read happens only
     * once. A null source leaves the trigger as the empty string and the action null.
     */
    void prepare() {
        if (trigger == null) {
            trigger = source == null ? "" : source.optString(TRIGGER);
            action = source == null ? null : source.opt(ACTION);
        }
    }

    String getTrigger() {
        prepare();
        return trigger;
    }

    Object getAction() {
        prepare();
        return action;
    }

    void writeFields(JSONObject target) throws JSONException {
        prepare();
        target.put(TRIGGER, trigger);
        // putOpt skips a null action, so the key is left out instead of being written as null.
        target.putOpt(ACTION, action);
    }

    abstract void toJson(JSONObject target) throws JSONException;

    abstract String getTitle();

    abstract String getMessage();
}
