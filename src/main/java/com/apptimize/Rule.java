/*
 * Parses a variants array into an unmodifiable list and writes it back in the same shape. The rule
 * joins the tree walk through accept, which asks the matcher about this rule, and getChildren,
 * which lists the variants as nodes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A test of the experiment tree: the variants among which a user is allocated.
 */
public class Rule implements Node {
    private static final String VARIANTS = "variants";
    private final List<Variant> variants;

    private Rule(List<Variant> variants) {
        this.variants = Collections.unmodifiableList(variants);
    }

    public static Rule fromJson(JSONObject json, SdkContext context) {
        List<Variant> variants = new ArrayList<Variant>();
        JSONArray array = json.optJSONArray(VARIANTS);
        // A missing variants array gives a rule with no variants rather than an error; an entry
        // that is not an object throws from getJSONObject.
        for (int i = 0; array != null && i < array.length(); i++) {
            variants.add(Variant.fromJson(array.getJSONObject(i), context));
        }
        return new Rule(variants);
    }

    public JSONObject toJson() {
        JSONArray array = new JSONArray();
        for (Variant variant : variants) {
            array.put(variant.toJson());
        }
        return new JSONObject().put(VARIANTS, array);
    }

    public List<Variant> getVariants() {
        return variants;
    }

    @Override
    public boolean accept(Matchable matchable) {
        return matchable.matches(this);
    }

    @Override
    public List<Node> getChildren() {
        // A fresh copy on each call, so callers may change it without touching the rule.
        return new ArrayList<Node>(variants);
    }
}
