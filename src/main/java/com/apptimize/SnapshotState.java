/*
 * Keeps an unmodifiable copy of the template map made at construction, so later changes to the
 * caller's map do not reach it. Equality and hash code follow the map's contents.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The URL templates that tag-list conditions fill in, as one evaluation sees them.
 */
public class SnapshotState {
    private final Map<String, Object> templates;

    public SnapshotState(Map<String, Object> templates) {
        // Copying a null map throws NullPointerException.
        this.templates = Collections.unmodifiableMap(new HashMap<String, Object>(templates));
    }

    public Map<String, Object> getTemplates() {
        return templates;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SnapshotState && templates.equals(((SnapshotState) other).templates);
    }

    @Override
    public int hashCode() {
        return templates.hashCode();
    }
}
