/*
 * Rebuilds the whole flag map on each update. Each definition's name maps to true only when both
 * its audience filters and its condition filters are met for the given variables. A null
 * definition list gives an empty map, and a later definition with the same name overwrites an
 * earlier one.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The feature flags of the session: each flag that the current config defines is on when all of its
 * conditions are met for the user.
 */
class FeatureFlagStore implements SessionStore {
    private Map<String, Boolean> flags = new HashMap<>();

    @Override
    public synchronized void update(List<Action> definitions, ConfigSnapshot2 variables) {
        Map<String, Boolean> updated = new HashMap<>();
        if (definitions != null) {
            for (Action flag : definitions) {
                updated.put(flag.getName(), ConfigSyncer.allConditionsMet(flag.getAudienceFilters(), variables)
                        && ConfigSyncer.allConditionsMet(flag.getConditionFilters(), variables));
            }
        }
        // A new map is swapped in rather than changed in place, so a map handed out by the getters
        // keeps the flags it had when returned.
        flags = updated;
    }

    @Override
    public synchronized Map<String, Boolean> getSession() {
        return flags;
    }

    synchronized Map<String, Boolean> getFlags() {
        return flags;
    }
}
