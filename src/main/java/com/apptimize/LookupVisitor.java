/*
 * Records, for each variant a walk reaches, whether the user is in it; the three setters must be
 * called before the walk.
 */
package com.apptimize;

/**
 * Decides whether the user is in the variant a walk is at: a forced variant when ids are forced,
 * else a targeted one that is allocated or whose test a flag forces on, and that no flag suppresses.
 */
class LookupVisitor extends AcceptAllVisitor {
    private StateVisitor state;
    private ConfigWrapper config;
    private IdFilter idFilter;
    private boolean selected;

    void setTransformState(StateVisitor state) {
        this.state = state;
    }

    void setConfig(ConfigWrapper config) {
        this.config = config;
    }

    void setIdFilter(IdFilter idFilter) {
        this.idFilter = idFilter;
    }

    boolean isSelected() {
        return selected;
    }

    @Override
    public boolean matches(Variant variant) {
        // When ids are forced, only the filter decides, and neither config nor allocation is read.
        if (idFilter.isActive()) {
            selected = idFilter.contains(variant.getId());
        } else {
            selected = config.isEnabled() && !config.isSuppressed() && (config.isForced() || state.isAllocated());
        }
        // Always true so the walk goes on; selected is overwritten at every variant, so read it
        // right after the variant of interest.
        return true;
    }
}
