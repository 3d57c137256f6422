/*
 * Reads five layout values reflectively from sun.misc.Unsafe's singleton, so there is no
 * compile-time dependency on that class. A failure at any step, whether a missing class, field or
 * method or denied access, leaves that value and all later ones at 0.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The memory layout that the hook engine is told at its start, as sun.misc.Unsafe gives it:
 * pointer and page size, and where and how wide the elements of object and long arrays lie. All
 * stay 0 where this runtime has no sun.misc.Unsafe to ask.
 */
final class UnsafeOffsets {
    long addressSize;
    long pageSize;
    long objectArrayBase;
    long objectArrayScale;
    long longArrayBase;

    UnsafeOffsets() {
        try {
            Class<?> type = Class.forName("sun.misc.Unsafe");
            Field instance = type.getDeclaredField("theUnsafe");
            // theUnsafe is a private static field, so access must be forced; get(null) then reads
            // it as a static.
            instance.setAccessible(true);
            Object unsafe = instance.get(null);
            Method base = type.getMethod("arrayBaseOffset", Class.class);
            Method scale = type.getMethod("arrayIndexScale", Class.class);
            pageSize = ((Number) type.getMethod("pageSize").invoke(unsafe)).longValue();
            objectArrayBase = ((Number) base.invoke(unsafe, Object[].class)).longValue();
            objectArrayScale = ((Number) scale.invoke(unsafe, Object[].class)).longValue();
            longArrayBase = ((Number) base.invoke(unsafe, long[].class)).longValue();
            // Because this is read last, a nonzero addressSize also means the four values above
            // were read.
            addressSize = ((Number) type.getMethod("addressSize").invoke(unsafe)).longValue();
        } catch (Exception e) {
            // addressSize, read last, stays 0: the layout is unknown.
        }
    }
}
