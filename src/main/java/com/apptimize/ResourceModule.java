/*
 * Adds one property named image to the registry. Its JSON string value goes through
 * DrawableUriConverter, built with the batch sender, and is read and applied through ImageView's
 * getDrawable and setImageDrawable.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Registers the image property of image views: the image, by URI, that the resource host gives.
 */
final class ResourceModule {
    private ResourceModule() {
    }

    static void register(ModuleRegistry registry, Resources resources, BatchSender batchSender) {
        registry.add(ViewProperty.create("image", JsonConverter.STRING,
                new DrawableUriConverter(batchSender),
                new ReflectiveAccessor<>(ImageView.class, Drawable.class, "getDrawable", "setImageDrawable")));
    }
}
