/*
 * For one node, keeps the bundles whose attribute-set path begins with the node's path. For
 * bundles whose path ends exactly at the node, it also collects their sections, actions and
 * binder-known property values. forRoot starts with the root's bindings and no binder. Each
 * forView call extends the path by one view and refilters the parent's already narrowed bundles,
 * so deeper nodes only examine bundles that matched above. Once no bundle survives, the shared
 * EMPTY state is returned for that node and every node below it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The visual changes in force at one node of a screen: the bundles whose path of view attributes
 * runs through the node and, for the node's own view, the property values, changes and actions of
 * the bundles that end there.
 */
class ViewState {
    /**
     * Shared by every node that has no bundles; with no candidates, nothing is ever added to its
     * lists.
     */
    private static final ViewState EMPTY = new ViewState(null, Collections.<AttributeSet>emptyList(),
            Collections.<ExperimentBundle>emptyList(), null);

    private final Integer id;
    private final List<AttributeSet> path;
    private final List<ExperimentBundle> bundles;
    private final List<JsonEntity> changes = new ArrayList<>();
    private final List<JsonStateEntry> entries = new ArrayList<>();
    private final List<BaseEvent2> actions = new ArrayList<>();

    /**
     * Bundles whose entries are longer than the path only pass through this node toward a
     * descendant. Changes are collected only where the lengths are equal and a binder is given, so
     * the root never collects any.
     */
    private ViewState(Integer id, List<AttributeSet> path, List<ExperimentBundle> candidates, PropertyBinder binder) {
        this.id = id;
        this.path = path;
        this.bundles = new ArrayList<>();
        for (ExperimentBundle bundle : candidates) {
            if (!startsWith(bundle.entries, path)) {
                continue;
            }
            bundles.add(bundle);
            if (binder != null && bundle.entries.size() == path.size()) {
                addChanges(bundle, binder);
            }
        }
    }

    static ViewState empty() {
        return EMPTY;
    }

    /** The state of a screen's root, whose bindings are the first steps of every path below it. */
    static ViewState forRoot(Integer id, List<AttributeSet> bindings, List<ExperimentBundle> bundles) {
        return new ViewState(id, bindings, bundles, null);
    }

    ViewState forView(AttributeSet viewInfo, PropertyBinder binder) {
        // An empty state stays empty below, which spares the path copy and the refiltering.
        if (bundles.isEmpty()) {
            return EMPTY;
        }
        // A fresh list, so siblings built from the same parent never share or extend one path.
        List<AttributeSet> viewPath = new ArrayList<>(path);
        viewPath.add(viewInfo);
        return new ViewState(id, viewPath, bundles, binder);
    }

    private static boolean startsWith(List<AttributeSet> selectors, List<AttributeSet> path) {
        // A bundle with fewer selectors than the path cannot reach this node; for example, 2
        // selectors at path depth 3 is dropped.
        if (selectors.size() < path.size()) {
            return false;
        }
        for (int i = 0; i < path.size(); i++) {
            // A negative count means this step's selector does not match the node's attributes;
            // zero or more counts as a match.
            if (selectors.get(i).countMatches(path.get(i), new DefaultOptions()) < 0) {
                return false;
            }
        }
        return true;
    }

    private void addChanges(ExperimentBundle bundle, PropertyBinder binder) {
        for (JsonEntity section : bundle.sections) {
            changes.add(section);
            if (section.getAction() instanceof BaseEvent2) {
                actions.add((BaseEvent2) section.getAction());
            }
            JSONObject values = section.toJson();
            // Every key of the section's JSON is offered, but only keys the binder knows become
            // state entries, in section order.
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (binder.has(key)) {
                    entries.add(new JsonStateEntry(key, values.opt(key)));
                }
            }
        }
    }

    boolean isEmpty() {
        return bundles.isEmpty();
    }

    Integer getId() {
        return id;
    }

    Collection<JsonEntity> getChanges() {
        return changes;
    }

    List<BaseEvent2> getActions() {
        return actions;
    }

    /** The property values of the node's own view. */
    List<JsonStateEntry> getState() {
        return entries;
    }
}
