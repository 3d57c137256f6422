/*
 * Models one style node of an experiment tree. fromJson reads both condition sets from the same
 * JSON object the style sits in and the bundle from its "bundle" key, and toJson writes all three
 * back into one object. With no children it is a leaf, so a tree walk reaches it only through
 * accept, which hands it to the Matchable's overload for styles.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A style of the experiment: a bundle of visual changes, applied when any of its first conditions
 * is met, or all of its second ones together with the experiment's audience.
 */
public class Style implements Node {
    private static final String BUNDLE = "bundle";
    private final ExperimentInfo anyConditions;
    private final Audience allConditions;
    private final ExperimentBundle bundle;

    Style(ExperimentInfo anyConditions, Audience allConditions, ExperimentBundle bundle) {
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.bundle = bundle;
    }

    public static Style fromJson(JSONObject json, SdkContext context) {
        // Both condition sets parse the whole style object rather than a sub-object, so their keys
        // sit beside "bundle"; getJSONObject throws JSONException when "bundle" is missing.
        return new Style(ExperimentInfo.fromJson(json, context), Audience.fromJson(json, context),
                ExperimentBundle.fromJson(json.getJSONObject(BUNDLE)));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject().put(BUNDLE, bundle.toJson());
        anyConditions.writeTo(json);
        allConditions.writeTo(json);
        return json;
    }

    public List<Condition> getAnyConditions() {
        return anyConditions.getConditions();
    }

    public List<Condition> getAllConditions() {
        return allConditions.getConditions();
    }

    public ExperimentBundle getBundle() {
        return bundle;
    }

    @Override
    public boolean accept(Matchable matchable) {
        return matchable.matches(this);
    }

    @Override
    public List<Node> getChildren() {
        // An empty list, so a walk never descends below a style.
        return Collections.emptyList();
    }
}
