/*
 * Acts as the per-node gate of a tree walk: each matches overload answers whether the walk enters
 * a node of that type. Experiment and SettingsPayload nodes share one test. All three
 * collaborators must be set before the first matches call, because targeted() and the Variant case
 * read them.
 */
package com.apptimize;

/**
 * Decides where the variant walk goes: into containers whose conditions hold (or anywhere the
 * forced ids lead), into the variants the user is in, and not into records, styles or bindings.
 */
class ValueVisitor extends AcceptAllVisitor {
    private ConfigWrapper snapshot;
    private IdFilter filter;
    private LookupVisitor lookup;

    void setSnapshot(ConfigWrapper snapshot) {
        this.snapshot = snapshot;
    }

    void setFilter(IdFilter filter) {
        this.filter = filter;
    }

    void setLookup(LookupVisitor lookup) {
        this.lookup = lookup;
    }

    /**
     * Either an active filter or an enabled snapshot alone is enough to open both container types.
     */
    private boolean targeted() {
        return filter.isActive() || snapshot.isEnabled();
    }

    @Override
    public boolean matches(Experiment experiment) {
        return targeted();
    }

    @Override
    public boolean matches(SettingsPayload payload) {
        return targeted();
    }

    @Override
    public boolean matches(Variant variant) {
        // The answer comes from the LookupVisitor's isSelected at the moment of the call, not from
        // the variant passed in.
        return lookup.isSelected();
    }

    @Override
    public boolean matches(Record record) {
        return false;
    }

    @Override
    public boolean matches(Style style) {
        return false;
    }

    @Override
    public boolean matches(Action action) {
        return false;
    }
}
