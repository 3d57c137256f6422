/*
 * A single getter that returns string sets keyed by name.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * A source of named string sets (the tag store).
 */
public interface SetMapSource {
    Map<String, Set<String>> getEntries();
}
