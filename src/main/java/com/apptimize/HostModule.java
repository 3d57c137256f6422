/*
 * Adds one ViewProperty named background. Its JSON string converts through a DrawableUriConverter
 * built on the BatchSender, and the Drawable is accessed through View's methods named for
 * Background.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Registers the background property of every view: the image, by URI, that the resource host gives.
 */
final class HostModule {
    private HostModule() {
    }

    static void register(ModuleRegistry registry, BatchSender batchSender) {
        registry.add(ViewProperty.create("background", JsonConverter.STRING,
                new DrawableUriConverter(batchSender),
                ReflectiveAccessor.forMethod(View.class, Drawable.class, "Background")));
    }
}
