/*
 * Stored under the key finished, this handler persists only the variants part of the state. part
 * drops the per-id snapshots before saving. merge rebuilds a state from the current snapshots and
 * version plus the saved variants.
 */
package com.apptimize;

import java.util.Collections;

/**
 * Keeps VariableStore's finished records, which wait to be sent at the next sync, on storage.
 */
class RefreshHandler extends ChangeHandler {
    RefreshHandler(VariableStore store, SdkContext context) {
        super(store, context);
    }

    @Override
    public String getKey() {
        return "finished";
    }

    @Override
    VariableState part(VariableState state) {
        return new VariableState(Collections.<Long, ConfigSnapshot>emptyMap(), state.getVariants(), state.getVersion());
    }

    @Override
    VariableState merge(VariableState current, VariableState saved) {
        return new VariableState(current.getVariantsById(), saved.getVariants(), current.getVersion());
    }
}
