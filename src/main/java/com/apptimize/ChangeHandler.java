/*
 * Acts as a Setting under the key active that turns VariableStore's state into a stored string and
 * back. getValue keeps only the variants by id and the version, and drops the config snapshots.
 * setValue parses a stored string and merges it into the live state, so the current snapshots
 * survive. A JSON error is logged and reported and leaves the state unchanged; getValue then
 * returns null.
 */
package com.apptimize;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps VariableStore's records of the variants a user is in, and the state's version, on storage.
 */
class ChangeHandler extends Setting<String> {
    private final VariableStore store;
    private final SdkContext context;

    ChangeHandler(VariableStore store, SdkContext context) {
        this.store = store;
        this.context = context;
    }

    @Override
    public String getKey() {
        return "active";
    }

    VariableState part(VariableState state) {
        return new VariableState(state.getVariantsById(), Collections.<ConfigSnapshot>emptyList(), state.getVersion());
    }

    VariableState merge(VariableState current, VariableState saved) {
        // The stored variants by id and version win, while the current state supplies the snapshot
        // list.
        return new VariableState(saved.getVariantsById(), current.getVariants(), saved.getVersion());
    }

    @Override
    public String getValue() {
        try {
            return part(store.state).toMap().toString();
        } catch (JSONException e) {
            Log2.error(VariableStore.TAG, getKey(), e);
            context.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
            return null;
        }
    }

    @Override
    public void setValue(String value) {
        try {
            store.state = merge(store.state, VariableState.fromJson(new JSONObject(value), context));
        } catch (JSONException e) {
            Log2.error(VariableStore.TAG, getKey(), e);
            context.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
        }
    }
}
