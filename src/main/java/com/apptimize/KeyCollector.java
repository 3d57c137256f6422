/*
 * Visits each node kind of the tree and adds the keys of its audience and condition filters,
 * resolved against the config's source, to one set. The caller reads the set with getKeys after
 * the walk. The setIdFilter and setConfig methods must be called before visiting, since collect
 * uses both fields without null checks.
 */
package com.apptimize;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gathers the keys (tag-list URLs) that the conditions on the user's way through the tree need.
 */
class KeyCollector extends AcceptAllVisitor {
    /**
     * A set, so a key shared by several conditions is kept once.
     */
    private final Set<String> keys = new HashSet<String>();
    private IdFilter idFilter;
    private ConfigWrapper config;

    void setIdFilter(IdFilter idFilter) {
        this.idFilter = idFilter;
    }

    void setConfig(ConfigWrapper config) {
        this.config = config;
    }

    Set<String> getKeys() {
        return keys;
    }

    @Override
    public boolean matches(Experiment experiment) {
        return collect(experiment);
    }

    @Override
    public boolean matches(Record record) {
        return collect(record);
    }

    @Override
    public boolean matches(SettingsPayload payload) {
        return collect(payload);
    }

    @Override
    public boolean matches(Variant variant) {
        return collect(variant);
    }

    @Override
    public boolean matches(Action action) {
        return collect(action);
    }

    private boolean collect(Publishable node) {
        add(node.getAudienceFilters());
        add(node.getConditionFilters());
        // The node's keys are gathered first. It then counts as matched only when forced ids exist
        // or the config is enabled.
        return idFilter.isActive() || config.isEnabled();
    }

    private void add(List<Condition> conditions) {
        for (Condition condition : conditions) {
            try {
                keys.addAll(condition.keysFor(config.getSource()));
            } catch (ConditionException | IOException e) {
                Log2.verboseGated(ConfigSyncer.TAG, e.toString());
            }
        }
    }
}
