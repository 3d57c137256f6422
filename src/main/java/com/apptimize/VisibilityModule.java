/*
 * Adds one property named visibility for all views. It is carried as an Integer with no transform,
 * and accessed through ReflectiveAccessor under the Visibility name with an int type.
 */
package com.apptimize;

import android.view.View;

/**
 * Registers the visibility property of every view.
 */
final class VisibilityModule {
    private VisibilityModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add(ViewProperty.create("visibility", JsonConverter.INTEGER,
                TypedIdentity.of(Integer.class),
                ReflectiveAccessor.forMethod(View.class, int.class, "Visibility")));
    }
}
