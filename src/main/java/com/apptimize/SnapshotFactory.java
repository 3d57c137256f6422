/*
 * Reads the live entry of the stored data through ExperimentCache and wraps it in a snapshot whose
 * value maps, variant ids, id set, name set and bundle list are all empty.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * Builds an experiment snapshot with no values from a Bootstrap's stored live state, for a config
 * item that is not an experiment package.
 */
final class SnapshotFactory {
    private SnapshotFactory() {
    }

    static ExperimentSnapshot create(Map<String, Object> data, SdkContext context) {
        PendingEvent stored = ExperimentCache.read(data, ExperimentCache.LIVE, context);
        // Null when nothing readable is stored, so the caller gets no snapshot.
        if (stored == null) {
            return null;
        }
        return new ExperimentSnapshot(stored, Collections.<String, ExperimentValue>emptyMap(),
                Collections.<String, ExperimentValue>emptyMap(), Collections.<String, Long>emptyMap(),
                Collections.<Long>emptySet(), Collections.<String>emptySet(), Collections.<ExperimentBundle>emptyList());
    }
}
