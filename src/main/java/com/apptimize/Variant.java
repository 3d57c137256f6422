/*
 * Parses one variant from JSON, keeping its ids, names, range, optional start time, two condition
 * groups and entry list, and writes it back in the same shape. As a Node it lets a Matchable
 * decide on it and exposes its entries as children. As a Reportable it splits the audience
 * conditions into those the source meets (getPayload) and those it doesn't (describe).
 * ExperimentInfo and Audience both read from, and write to, the same top-level object rather than
 * nested keys.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One variant of a test: its ids and names, its targeting conditions and its entries (variable
 * values and visual changes).
 */
public class Variant implements Node, Publishable, Reportable {
    private final long id;
    private final long testId;
    private final String testName;
    private final String testType;
    private final String variantName;
    private final long variationKey;
    private final int expectedRange;
    private final Long startTime;
    private final ExperimentInfo audience;
    private final Audience conditions;
    private final List<Action3> entries;

    private Variant(JSONObject json, SdkContext context) {
        id = json.getLong("id");
        testId = json.getLong("testId");
        // The null fallback keeps absent names null, and toJson's putOpt then omits them again.
        testName = json.optString("testName", null);
        testType = json.optString("testType", null);
        variantName = json.optString("variantName", null);
        // An absent variationKey reads as 0. A missing range becomes -1 so it stays distinct from
        // 0, and toJson then writes -1 explicitly.
        variationKey = json.optLong("variationKey");
        expectedRange = json.optInt("range", -1);
        // Boxed so an absent startTime stays null rather than 0; putOpt skips it on output.
        startTime = json.has("startTime") ? json.getLong("startTime") : null;
        audience = ExperimentInfo.fromJson(json, context);
        conditions = Audience.fromJson(json, context);
        List<Action3> list = new ArrayList<Action3>();
        JSONArray array = json.optJSONArray("entries");
        // The null check in the loop condition turns a missing entries array into an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(Action3.fromJson(array.getJSONObject(i), context));
        }
        // Unmodifiable, so getEntries can return the field itself.
        entries = Collections.unmodifiableList(list);
    }

    public static Variant fromJson(JSONObject json, SdkContext context) {
        return new Variant(json, context);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("testId", testId);
        json.putOpt("testName", testName);
        json.putOpt("testType", testType);
        json.putOpt("variantName", variantName);
        json.put("variationKey", variationKey);
        json.put("range", expectedRange);
        json.putOpt("startTime", startTime);
        audience.writeTo(json);
        conditions.writeTo(json);
        JSONArray array = new JSONArray();
        for (Action3 entry : entries) {
            array.put(entry.toJson());
        }
        // entries is always written, as an empty array when there are none.
        json.put("entries", array);
        return json;
    }

    public long getId() {
        return id;
    }

    public long getTestId() {
        return testId;
    }

    public String getTestName() {
        return testName;
    }

    public String getTestType() {
        return testType;
    }

    public String getVariantName() {
        return variantName;
    }

    public long getVariationKey() {
        return variationKey;
    }

    public int getExpectedRange() {
        return expectedRange;
    }

    public Long getStartTime() {
        return startTime;
    }

    public List<Action3> getEntries() {
        return entries;
    }

    @Override
    public List<Condition> getAudienceFilters() {
        return audience.getConditions();
    }

    @Override
    public List<Condition> getConditionFilters() {
        return conditions.getConditions();
    }

    @Override
    public Long getResultId() {
        // A variant reports its results under its own id.
        return id;
    }

    @Override
    public JSONArray getPayload(ConfigSnapshot2 source) {
        // Only audience filters are reported; condition filters take no part in either the payload
        // or the description.
        return Condition.toJsonArrayFor(Condition.filterMatching(getAudienceFilters(), source), source);
    }

    @Override
    public JSONArray describe(ConfigSnapshot2 source) {
        return Condition.toJsonArrayFor(Condition.filterNotMatching(getAudienceFilters(), source), source);
    }

    @Override
    public boolean accept(Matchable matchable) {
        return matchable.matches(this);
    }

    @Override
    public List<Node> getChildren() {
        // A new list is needed to widen List<Action3> to List<Node>; callers get a mutable copy
        // detached from entries.
        return new ArrayList<Node>(entries);
    }
}
