/*
 * Folds numbers, collections and nested maps into long checksums by summing per-item values, so
 * the result ignores iteration order.
 */
package com.apptimize;

import java.util.Collection;
import java.util.Map;
import java.util.zip.Adler32;

/**
 * Checksums of stored state. They depend on content only, not on order, so that two processes
 * holding the same state get the same value.
 */
public final class DataUtils {
    private DataUtils() {
    }

    public static void updateChecksum(Adler32 checksum, long value) {
        // Feeds all eight bytes, high first, because update(int) uses only the low byte. For
        // example, 0x0102 feeds six zeros, then 1, then 2.
        for (int shift = 56; shift >= 0; shift -= 8) {
            checksum.update((int) (value >>> shift));
        }
    }

    public static long checksumOf(Collection<?> values) {
        long sum = 0;
        for (Object value : values) {
            sum += valueChecksum(value);
        }
        return sum;
    }

    public static long mapChecksum(Map<?, ?> map) {
        long sum = 0;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Multiplication binds tighter than xor, so each entry adds (31 × key) ^ value. Sums
            // may overflow and wrap, and wrapping addition is still order-free.
            sum += 31 * valueChecksum(entry.getKey()) ^ valueChecksum(entry.getValue());
        }
        return sum;
    }

    private static long valueChecksum(Object value) {
        if (value instanceof Map) {
            return mapChecksum((Map<?, ?>) value);
        }
        // Integral numbers use their value, so Integer 5 and Long 5 both give 5. Double and Float
        // use hashCode, and null gives 0.
        if (value instanceof Number && !(value instanceof Double || value instanceof Float)) {
            return ((Number) value).longValue();
        }
        return value == null ? 0 : value.hashCode();
    }
}
