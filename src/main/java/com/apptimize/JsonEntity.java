/*
 * Holds a copy of every key of the source JSON, and also pulls action, replace and timestamp into
 * fields. The fillJson method writes the copy back first, then writes those three keys from the
 * current fields, so a later applyTimestamp or change of replaceExisting wins over the source.
 * Both toJson and toString render through fillJson.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * One section of an experiment bundle: an action with its settings (for a visual change, the
 * property values of its view, by property id), as JSON, that a subclass writes into a target object.
 */
public abstract class JsonEntity {
    private static final String ACTION = "action";
    private static final String REPLACE = "replace";
    private static final String TIMESTAMP = "timestamp";
    private final Object action;
    /**
     * Keeps all source keys, including action, replace and timestamp.
     */
    private final JSONObject settings = new JSONObject();
    protected boolean replaceExisting;
    private Long timestamp;

    public JsonEntity(JSONObject json) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            settings.put(key, json.opt(key));
        }
        action = json.opt(ACTION);
        // A missing replace key reads as false.
        replaceExisting = json.optBoolean(REPLACE);
        // An absent timestamp stays null. A present one that is not a number makes getLong throw,
        // and the constructor fails.
        timestamp = json.has(TIMESTAMP) ? json.getLong(TIMESTAMP) : null;
    }

    public Object getAction() {
        return action;
    }

    void applyTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void fillJson(JSONObject json) {
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, settings.opt(key));
        }
        // The putOpt call skips null, so a null action or timestamp leaves the value copied from
        // the source in place instead of removing it.
        json.putOpt(ACTION, action);
        json.put(REPLACE, replaceExisting);
        json.putOpt(TIMESTAMP, timestamp);
    }

    public abstract void applyJson(JSONObject target);

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        fillJson(json);
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
