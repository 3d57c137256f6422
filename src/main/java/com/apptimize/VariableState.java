/*
 * Holds an immutable set of active records keyed by id, a list of finished records and a version
 * number, and round-trips them through JSON under version, active and finished. The constructor
 * copies both collections before wrapping them, so the getters can hand out the fields directly.
 * fromJson rebuilds the id map from each active record's config id, since the ids themselves are
 * not stored.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A version of the per-variant results: the records of the variants a user is in, by variant id,
 * and the records that are finished and wait to be sent.
 */
public class VariableState {
    private final Map<Long, ConfigSnapshot> variantsById;
    private final List<ConfigSnapshot> variants;
    private final long version;

    public VariableState() {
        this(new HashMap<Long, ConfigSnapshot>(), new ArrayList<ConfigSnapshot>(), 0);
    }

    public VariableState(Map<Long, ConfigSnapshot> variantsById, List<ConfigSnapshot> variants, long version) {
        // Copying before wrapping matters: an unmodifiable view alone would still show later
        // changes to the caller's map.
        this.variantsById = Collections.unmodifiableMap(new HashMap<Long, ConfigSnapshot>(variantsById));
        this.variants = Collections.unmodifiableList(new ArrayList<ConfigSnapshot>(variants));
        this.version = version;
    }

    public Map<Long, ConfigSnapshot> getVariantsById() {
        return variantsById;
    }

    public List<ConfigSnapshot> getVariants() {
        return variants;
    }

    public long getVersion() {
        return version;
    }

    public JSONObject toMap() throws JSONException {
        JSONArray active = new JSONArray();
        // Only the values are written; the ids are recovered from each record when it is read
        // back. Their order follows HashMap iteration and is not stable.
        for (ConfigSnapshot record : variantsById.values()) {
            active.put(record.toJson());
        }
        JSONArray finished = new JSONArray();
        for (ConfigSnapshot record : variants) {
            finished.put(record.toJson());
        }
        return new JSONObject().put("version", version).put("active", active).put("finished", finished);
    }

    public static VariableState fromJson(JSONObject json, SdkContext context) throws JSONException {
        Map<Long, ConfigSnapshot> byId = new HashMap<Long, ConfigSnapshot>();
        JSONArray active = json.getJSONArray("active");
        for (int i = 0; i < active.length(); i++) {
            ConfigSnapshot record = ConfigSnapshot.fromJson(active.getJSONObject(i), context);
            // Two active records with the same config id collapse into one, and the later one in
            // the array wins.
            byId.put(record.config.getId(), record);
        }
        List<ConfigSnapshot> list = new ArrayList<ConfigSnapshot>();
        JSONArray finished = json.getJSONArray("finished");
        for (int i = 0; i < finished.length(); i++) {
            list.add(ConfigSnapshot.fromJson(finished.getJSONObject(i), context));
        }
        // version is required: getLong throws JSONException when it is absent, as getJSONArray
        // does for a missing active or finished.
        return new VariableState(byId, list, json.getLong("version"));
    }
}
