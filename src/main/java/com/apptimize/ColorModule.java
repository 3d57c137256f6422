/*
 * Adds one property named textColor to the registry. It is read through TextView's
 * getCurrentTextColor, written through setTextColor, and converted to JSON as an integer.
 */
package com.apptimize;

import android.widget.TextView;

/**
 * Registers the color property: a text view's text color.
 */
final class ColorModule {
    private ColorModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add(ViewProperty.create("textColor", JsonConverter.INTEGER,
                TypedIdentity.of(Integer.class),
                new ReflectiveAccessor<>(TextView.class, int.class, "getCurrentTextColor", "setTextColor")));
    }
}
