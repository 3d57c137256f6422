/*
 * Relays TagStore's new tag lists to ExperimentManager.
 */
package com.apptimize;

import java.util.Collections;

/**
 * Evaluates the experiments again once a tag list that they test has arrived.
 */
class TagListener {
    final ExperimentManager manager;

    TagListener(ExperimentManager manager) {
        this.manager = manager;
    }

    void onTagsUpdated() {
        // Two new empty maps are passed, so this call supplies no override values of its own.
        manager.applyOverrides(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }
}
