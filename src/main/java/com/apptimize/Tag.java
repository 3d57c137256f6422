/*
 * Registers one view property, "textSize", read and written through TextView's reflective
 * "TextSize" accessor and converted between JSON floats and the view's pixel sizes.
 */
package com.apptimize;

import android.content.res.Resources;
import android.widget.TextView;

/**
 * Registers the text-size property of text views, in scaled pixels (the app's resources give the
 * scale), and names the log of the text properties.
 */
final class Tag {
    static final String NAME = Tag.class.getSimpleName();

    private Tag() {
    }

    static void register(ModuleRegistry registry, final Resources resources) {
        registry.add(ViewProperty.create("textSize", JsonConverter.FLOAT,
                new Converter<Number, Float>() {
                    @Override
                    public Float convert(Number sp) {
                        return sp.floatValue();
                    }

                    @Override
                    public Number reverse(Float px) {
                        // Pixels back to scaled pixels by dividing by the current scaledDensity:
                        // 48 px at a scaledDensity of 3 gives 16.
                        return px / resources.getDisplayMetrics().scaledDensity;
                    }

                    @Override
                    public Class<Number> getSourceType() {
                        return Number.class;
                    }

                    @Override
                    public Class<Float> getTargetType() {
                        return Float.class;
                    }
                },
                ReflectiveAccessor.forMethod(TextView.class, float.class, "TextSize")));
    }
}
