/*
 * Adds one view property for AbsListView to the given registry. A JSON boolean converter and a
 * boolean identity type describe the property's value, and a reflective accessor reads and writes
 * it through a boolean method of AbsListView. The property key and the method name both come from
 * a string table that is decoded once, when the class loads.
 */
package com.apptimize;

import android.widget.AbsListView;

/**
 * Registers a boolean property binding for AbsListView.
 */
public class AbsListViewBindings {
    private static final String[] STRINGS = {
        decode(""),
        decode("")
    };

    public static void register(ModuleRegistry registry) {
        registry.add(
            ViewProperty.create(STRINGS[0],
                JsonConverter.BOOLEAN,
                TypedIdentity.of(Boolean.class),
                ReflectiveAccessor.forMethod(AbsListView.class, boolean.class, STRINGS[1]))
        );
    }

    // Each character is XORed with a mask that cycles every five positions.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 38;
                    break;
                case 1:
                    mask = 57;
                    break;
                case 2:
                    mask = 6;
                    break;
                case 3:
                    mask = 11;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
