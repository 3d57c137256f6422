/*
 * Builds a feature flag from JSON and writes it back, and lets a visitor test it. One JSON object
 * holds the flag's name and both of its condition blocks, and each block reads and writes its own
 * keys in that object. A flag is a leaf of the experiment tree.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A feature flag of the experiment: on for a user when the conditions of both its blocks are met.
 */
public class Action implements Node, Publishable {
    private static final String NAME = "name";
    private final String name;
    private final ExperimentInfo audience;
    private final Audience conditions;

    private Action(String name, ExperimentInfo audience, Audience conditions) {
        this.name = name;
        this.audience = audience;
        this.conditions = conditions;
    }

    public static Action fromJson(JSONObject json, SdkContext context) {
        // getString throws when "name" is missing; both blocks are parsed from the same object as
        // the name.
        return new Action(json.getString(NAME), ExperimentInfo.fromJson(json, context), Audience.fromJson(json, context));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject().put(NAME, name);
        // Each block adds its keys to the same object, so the output has the flat shape that
        // fromJson reads.
        audience.writeTo(json);
        conditions.writeTo(json);
        return json;
    }

    public String getName() {
        return name;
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
    public boolean accept(Matchable matchable) {
        // Passing this picks the matches overload for an Action, so the visitor decides without
        // any type checks.
        return matchable.matches(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
