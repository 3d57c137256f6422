/*
 * Normalises numbers in an attribute map in place, so values read from JSON compare alike whatever
 * numeric type the parser gave them.
 */
package com.apptimize;

import java.util.Map;

/**
 * Puts attribute values read from JSON in one form: whole numbers as Long, other numbers as Double.
 */
final class AttributeMaps {
    private AttributeMaps() {
    }

    static void normalize(Map<String, Object> attributes) {
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            if (entry.getValue() instanceof Number) {
                double value = ((Number) entry.getValue()).doubleValue();
                // 3.0 and Integer 7 become Long 3 and 7, 2.5 stays a Double, NaN stays because it
                // never equals itself, infinities are kept out, and whole values beyond the long
                // range saturate at its limits.
                entry.setValue(value == Math.rint(value) && !Double.isInfinite(value) ? (Object) (long) value : (Object) value);
            }
        }
    }
}
