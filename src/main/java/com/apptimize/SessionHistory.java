/*
 * getEntries returns a copy of the list made under the object's lock, so callers never hold the
 * list itself.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's earlier sessions, as conditions on lists of maps see them.
 */
class SessionHistory {
    private final List<Map<String, Object>> entries = new ArrayList<>();

    synchronized List<Map<String, Object>> getEntries() {
        return new ArrayList<>(entries);
    }
}
