/*
 * Static helpers: a key-by-key map comparison that uses JsonMapper's value equality, and a
 * null-aware version check.
 */
package com.apptimize;

import java.util.Map;

/**
 * Comparisons of value maps and of version numbers.
 */
final class MapUtils {
    private MapUtils() {
    }

    static boolean equalMaps(Map<?, ?> a, Map<?, ?> b) {
        // Two nulls are equal; a null and a map are not.
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (Map.Entry<?, ?> entry : a.entrySet()) {
            // containsKey keeps a missing key apart from a key mapped to null.
            if (!b.containsKey(entry.getKey()) || !JsonMapper.isEqual(entry.getValue(), b.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /** Whether {@code candidate} is set and not older than {@code current}. */
    static boolean isNewer(Integer current, Integer candidate) {
        // Example: current 3, candidate 3 gives true; current null, candidate 1 gives true; a null
        // candidate always gives false.
        return candidate != null && (current == null || candidate >= current);
    }
}
