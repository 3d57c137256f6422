/*
 * Immutable record of an applied experiment state together with its JSON form. The with- methods
 * copy it with one field changed, and toJson and fromJson write and read the same keys, so a
 * stored state can be loaded again.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The experiment state as it is applied and stored: the config item with the label and detail it
 * came with, when it came, the forced variant ids, and the build that stored it.
 */
public class PendingEvent {
    private final String key;
    private final String label;
    private final String detail;
    private final long time;
    private final Syncable item;
    private final Set<Long> forcedIds;
    private final String build;

    public PendingEvent(String key, String label, String detail, long time, Syncable item,
                        Set<Long> forcedIds, String build, boolean applied) {
        this.key = key;
        this.label = label;
        this.detail = detail;
        this.time = time;
        this.item = item;
        // The set is copied, then wrapped, so later changes to the caller's set don't reach this
        // event.
        this.forcedIds = Collections.unmodifiableSet(new HashSet<Long>(forcedIds));
        this.build = build;
    }

    public Syncable getItem() {
        return item;
    }

    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }

    public String getKey() {
        return key;
    }

    public String getBuild() {
        return build;
    }

    public Set<Long> getForcedIds() {
        return forcedIds;
    }

    public Long getLastUpdateTime() {
        return time;
    }

    public PendingEvent withForcedIds(Set<Long> ids) {
        // key, label, detail, time, item and build are kept; in particular, time is not reset.
        return new PendingEvent(key, label, detail, time, item, ids, build, true);
    }

    public PendingEvent withExperiments(Syncable newItem) {
        return new PendingEvent(key, label, detail, time, newItem, forcedIds, build, true);
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("key", key).put("label", label).put("detail", detail).put("time", time)
                .put("item", item.toJson()).put("forcedIds", new JSONArray(forcedIds)).put("build", build);
    }

    public static PendingEvent fromJson(JSONObject json, SdkContext context) throws JSONException {
        Set<Long> ids = new HashSet<Long>();
        // key, time, item and forcedIds are required; a missing one throws JSONException.
        JSONArray idsJson = json.getJSONArray("forcedIds");
        for (int i = 0; i < idsJson.length(); i++) {
            ids.add(idsJson.getLong(i));
        }
        return new PendingEvent(json.getString("key"), text(json, "label"), text(json, "detail"), json.getLong("time"),
                Experiment.fromJson(json.getJSONObject("item"), context), ids, text(json, "build"), true);
    }

    private static String text(JSONObject json, String name) throws JSONException {
        return json.has(name) ? json.getString(name) : null;
    }
}
