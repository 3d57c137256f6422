/*
 * Parses a settings JSON object into tracking actions, ExperimentInfo and Audience parts, a
 * variant list, a rule list and optional overrides, and toJson writes them back. As a Node, it
 * exposes the conditions of the ExperimentInfo and Audience parts as filters and its variants and
 * rules as children, and accept hands the whole payload to a Matchable. Parsing tolerates missing
 * sections: absent arrays become empty lists or an empty ActionList, and absent overrides stay
 * null. toJson omits empty sections and null overrides.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsPayload implements Publishable, Node {
    private final List<Variant> experiments;
    private final List<Rule> events;
    private final Overrides overrides;
    private final ActionList tracking;
    private final Audience features;
    private final ExperimentInfo reporting;
    /**
     * fromJson reads keys 0 to 3 and toJson writes keys 4 to 7, so the read and write keys are
     * separate entries.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes an obfuscated literal with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private SettingsPayload(ActionList tracking, ExperimentInfo reporting, Audience features, List<Variant> experiments, List<Rule> events, Overrides overrides) {
        this.tracking = tracking;
        this.reporting = reporting;
        this.features = features;
        this.experiments = experiments;
        this.events = events;
        this.overrides = overrides;
    }

    public static SettingsPayload fromJson(JSONObject json, SdkContext context) {
        // Starts empty, so a missing tracking array still leaves a non-null ActionList for toJson
        // and getTracking.
        ActionList tracking = ActionList.empty();
        JSONArray trackingArray = json.optJSONArray(STRINGS[1]);
        if (trackingArray != null) {
            tracking = ActionList.fromJson(trackingArray);
        }
        // Both parts read their own fields from the same top-level object, not from a nested one.
        ExperimentInfo reporting = ExperimentInfo.fromJson(json, context);
        Audience features = Audience.fromJson(json, context);
        List<Variant> experiments = new ArrayList<Variant>();
        JSONArray expArray = json.optJSONArray(STRINGS[3]);
        if (expArray != null) {
            // Indexes run upward from 0, so the list keeps the JSON array order; an array of 3
            // yields entries 0, 1 and 2.
            for (int i = 0; i != expArray.length(); ++i) {
                experiments.add(Variant.fromJson(expArray.getJSONObject(i), context));
            }
        }
        List<Rule> events = new ArrayList<Rule>();
        JSONArray eventArray = json.optJSONArray(STRINGS[2]);
        if (eventArray != null) {
            for (int i = 0; i != eventArray.length(); ++i) {
                events.add(Rule.fromJson(eventArray.getJSONObject(i), context));
            }
        }
        // Stays null when the key is absent, so callers of getOverrides must allow for null.
        Overrides overrides = null;
        JSONObject overridesJson = json.optJSONObject(STRINGS[0]);
        if (overridesJson != null) {
            overrides = Overrides.fromJson(overridesJson);
        }
        return new SettingsPayload(tracking, reporting, features, experiments, events, overrides);
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        // For example, a payload with no actions, variants or rules and null overrides yields only
        // the fields that reporting and features write.
        if (!tracking.getActions().isEmpty()) {
            JSONArray array = tracking.toJson();
            obj.put(STRINGS[5], array);
        }

        // writeTo adds its fields directly to obj, which mirrors fromJson reading them from the
        // top level.
        reporting.writeTo(obj);
        features.writeTo(obj);

        if (!experiments.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Variant e : experiments) {
                array.put(e.toJson());
            }
            obj.put(STRINGS[6], array);
        }
        if (!events.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Rule e : events) {
                array.put(e.toJson());
            }
            obj.put(STRINGS[4], array);
        }
        if (overrides != null) {
            obj.put(STRINGS[7], overrides.toJson());
        }
        return obj;
    }

    @Override
    public List<Condition> getAudienceFilters() {
        return reporting.getConditions();
    }

    @Override
    public List<Condition> getConditionFilters() {
        return features.getConditions();
    }

    public ActionList getTracking() {
        return tracking;
    }

    public List<Variant> getExperiments() {
        // Returns the internal list itself, not a copy.
        return experiments;
    }

    public List<Rule> getEvents() {
        return events;
    }

    public Overrides getOverrides() {
        return overrides;
    }

    @Override
    public boolean accept(Matchable matchable) {
        // The Matchable decides how a SettingsPayload is matched.
        return matchable.matches(this);
    }

    @Override
    public List<Node> getChildren() {
        // Variants come before rules; the fresh list is wrapped read-only, so callers can't change
        // the payload's lists through it.
        List<Node> rtn = new ArrayList<Node>();
        rtn.addAll(getExperiments());
        rtn.addAll(getEvents());
        return Collections.unmodifiableList(rtn);
    }
}
