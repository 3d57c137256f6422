/*
 * Picks the kind of a variant or record entry from the keys of its JSON object; the kinds are
 * leaves of the tree and only a bundle contributes styles.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * An entry of a variant or a record: a variable's value (ExperimentValue and its kinds) or a
 * bundle of visual changes (ActionGroup).
 */
public abstract class Action3 implements Node {

    public static Action3 fromJson(JSONObject json, SdkContext context) {
        // The checks run in this order, so an object with both "defaultString" and "name" becomes
        // a StringValue, and one with "method" wins over both.
        if (json.has("method")) {
            return TestSpec.fromJson(json);
        }
        if (json.has("defaultString")) {
            return StringValue.fromJson(json);
        }
        if (json.has("name")) {
            return ExperimentValue.fromJson(json);
        }
        // An object with none of the three keys is taken as a bundle of visual changes.
        return new ActionGroup(ExperimentBundle.fromJson(json));
    }

    public abstract JSONObject toJson();

    /**
     * Kinds that carry no bundle add nothing.
     */
    void collectStyles(List<ExperimentBundle> styles) {
    }

    @Override
    public boolean accept(Matchable matchable) {
        return matchable.matches(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
