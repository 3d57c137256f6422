/*
 * castValues copies a map, turning keys into strings with String.valueOf and casting each value to
 * the given type. It throws ClassCastException at the first value of another type, while null
 * values pass through. Keys 1 and "1" collide, and the one met later wins. countNonNull counts the
 * arguments that are not null.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Small collection helpers for condition parsing.
 */
final class CollectionHelper {
    private CollectionHelper() {
    }

    static <T> Map<String, T> castValues(Map<?, ?> map, Class<T> type) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(String.valueOf(entry.getKey()), type.cast(entry.getValue()));
        }
        return result;
    }

    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
