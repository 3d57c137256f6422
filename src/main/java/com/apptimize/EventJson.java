/*
 * Turns a RequestBuilder's event into the JSON that the log keeps, and reads single fields back
 * from such JSON. toJson starts from the builder's extra fields and then writes the fixed keys on
 * top. Any extra field named type, key, seq, time, start, end, weight or attributes is therefore
 * replaced. The static getters work on stored JSON without an EventJson instance.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of the event log as its builder made it: kind, user key, sequence number, time, attributes
 * and the builder's own fields. The log stores and uploads it as JSON.
 */
class EventJson {
    private static final String TYPE = "type";
    private static final String KEY = "key";
    private static final String SEQUENCE = "seq";
    private static final String TIME = "time";
    private static final String START = "start";
    private static final String END = "end";
    private static final String WEIGHT = "weight";
    private static final String ATTRIBUTES = "attributes";

    private final RequestBuilder<?, ?> builder;
    private final Map<String, Object> fields;

    EventJson(RequestBuilder<?, ?> builder, Map<String, Object> fields) {
        this.builder = builder;
        this.fields = fields;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject(fields);
        json.put(TYPE, builder.owner.name());
        // putOpt leaves key out when builder.name is null, and getKey then reads it back as null.
        json.putOpt(KEY, builder.name);
        json.put(SEQUENCE, builder.sequence);
        json.put(TIME, builder.time);
        json.put(START, builder.start);
        json.put(END, builder.end);
        json.put(WEIGHT, builder.weight);
        Map params = builder.params;
        // Missing params still produce an empty attributes object, so events built here always
        // carry one.
        json.put(ATTRIBUTES, new JSONObject(params == null ? Collections.emptyMap() : params));
        return json;
    }

    static long getSequence(JSONObject event) throws JSONException {
        // getLong throws when seq is missing or not a number, unlike the lenient getters below.
        return event.getLong(SEQUENCE);
    }

    static long getTimestamp(JSONObject event) {
        // optLong returns 0 when time is missing or not numeric.
        return event.optLong(TIME);
    }

    static Map<String, Object> getAttributes(JSONObject event) {
        Map<String, Object> attributes = new HashMap<>();
        // Copies the attributes into a new map. An event without an attributes object gives an
        // empty map rather than null.
        JSONObject json = event.optJSONObject(ATTRIBUTES);
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                attributes.put(key, json.opt(key));
            }
        }
        return attributes;
    }

    static String getKey(JSONObject event) {
        // isNull is true both for a missing key and for JSON null, so neither case comes back as a
        // string.
        return event.isNull(KEY) ? null : event.optString(KEY);
    }
}
