/*
 * Adds an integer property named imageAlpha. It is converted with TypedIdentity.of(Integer.class)
 * and accessed through ImageView's methods named for ImageAlpha.
 */
package com.apptimize;

import android.widget.ImageView;

/**
 * Registers the image view property: the image's alpha.
 */
final class ImageModule {
    private ImageModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add(ViewProperty.create("imageAlpha", JsonConverter.INTEGER,
                TypedIdentity.of(Integer.class),
                ReflectiveAccessor.forMethod(ImageView.class, int.class, "ImageAlpha")));
    }
}
