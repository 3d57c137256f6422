/*
 * Adds one property named alpha for all views. It is carried as a Float with no transform, and
 * read and written through ReflectiveAccessor under the Alpha name with a float type.
 */
package com.apptimize;

import android.view.View;

/**
 * Registers the view property of every view: its alpha.
 */
final class ViewModule {
    private ViewModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add(ViewProperty.create("alpha", JsonConverter.FLOAT,
                TypedIdentity.of(Float.class),
                ReflectiveAccessor.forMethod(View.class, float.class, "Alpha")));
    }
}
