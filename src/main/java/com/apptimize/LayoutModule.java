/*
 * Adds an integer property named orientation. It is converted with TypedIdentity.of(Integer.class)
 * and accessed through LinearLayout's methods named for Orientation.
 */
package com.apptimize;

import android.widget.LinearLayout;

/**
 * Registers the layout property: a linear layout's orientation.
 */
final class LayoutModule {
    private LayoutModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add(ViewProperty.create("orientation", JsonConverter.INTEGER,
                TypedIdentity.of(Integer.class),
                ReflectiveAccessor.forMethod(LinearLayout.class, int.class, "Orientation")));
    }
}
