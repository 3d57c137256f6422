/*
 * DEFAULT_SOURCE copies an empty map, so its templates are empty and cannot be modified.
 */
package com.apptimize;

import java.util.Collections;

/**
 * Shared constant values.
 */
final class SdkConstants {
    /** The state of an evaluation that fills in no URL templates. */
    static final SnapshotState DEFAULT_SOURCE = new SnapshotState(Collections.<String, Object>emptyMap());

    private SdkConstants() {
    }
}
