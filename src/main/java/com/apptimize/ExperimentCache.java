/*
 * Keeps one experiment state in memory and mirrors it in a Bootstrap under a key chosen by the
 * preview flag. Because the keys differ, live and preview states never overwrite each other. Read
 * and write failures are logged and reported, never thrown.
 */
package com.apptimize;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one experiment state on a Bootstrap: the live one, or a preview from the dashboard.
 */
public class ExperimentCache {
    private static final String TAG = ExperimentCache.class.getSimpleName();
    static final String LIVE = "experiments/live";
    private static final String PREVIEW = "experiments/preview";

    private final Bootstrap storage;
    private final SdkContext context;
    private final String key;
    private PendingEvent current;

    public ExperimentCache(Bootstrap storage, SdkContext context, boolean preview) {
        this.storage = storage;
        this.context = context;
        this.key = preview ? PREVIEW : LIVE;
        // Loading at construction makes getCurrent usable at once. A missing or unreadable entry
        // leaves the state null.
        refresh();
    }

    public synchronized PendingEvent getCurrent() {
        return current;
    }

    /** Applies a new state and stores it. */
    public synchronized void update(PendingEvent event) {
        // The new state is in use even if storing it then fails.
        current = event;
        activate();
    }

    /** Reloads the stored state, dropping one that was not stored. */
    public synchronized void refresh() {
        // A state that update set but could not store is replaced here by whatever is stored.
        current = read(storage.getData(), key, context);
    }

    /** Stores the state in use, so that the next start resumes it. */
    public synchronized void activate() {
        try {
            // A null state is written as a null value for the key.
            storage.putAll(Collections.<String, Object>singletonMap(key, current == null ? null : current.toJson().toString()));
        } catch (IOException | JSONException e) {
            Log2.error(TAG, key, e);
            context.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
        }
    }

    static PendingEvent read(Map<String, Object> data, String key, SdkContext context) {
        Object stored = data.get(key);
        try {
            // The stored value is cast to String, the JSON text that activate writes. Malformed
            // JSON and conditions that fail to load are handled alike: they are logged, reported
            // and read as no state.
            return stored == null ? null : PendingEvent.fromJson(new JSONObject((String) stored), context);
        } catch (JSONException e) {
            Log2.error(TAG, key, e);
            context.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
            return null;
        } catch (ConditionException e) {
            Log2.error(TAG, key, e);
            context.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
            return null;
        }
    }
}
