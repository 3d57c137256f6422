/*
 * Registers one view property, fillViewport, converted as a JSON boolean and reached through a
 * reflective accessor built from ScrollView, boolean and the name FillViewport.
 */
package com.apptimize;

import android.widget.ScrollView;

/**
 * Registers the scroll view property: whether its content fills the viewport.
 */
final class ScrollModule {
    private ScrollModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add(ViewProperty.create("fillViewport", JsonConverter.BOOLEAN,
                TypedIdentity.of(Boolean.class),
                ReflectiveAccessor.forMethod(ScrollView.class, boolean.class, "FillViewport")));
    }
}
