/*
 * Registers two TextView properties through the reflective accessors "Text" and "Ellipsize". Text
 * passes through unchanged as a CharSequence. Ellipsize runs through a converter chain between
 * JSON integers and TruncateAt values, with Integer.MAX_VALUE standing for no ellipsizing, which
 * is null on the view.
 */
package com.apptimize;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * Registers the text properties: a text view's text, and where it is ellipsized (the ordinal of a
 * TextUtils.TruncateAt, or Integer.MAX_VALUE for none).
 */
final class TextModule {
    private TextModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add(ViewProperty.create("text", JsonConverter.STRING,
                TypedIdentity.of(CharSequence.class),
                ReflectiveAccessor.forMethod(TextView.class, CharSequence.class, "Text")));
        registry.add(ViewProperty.create("ellipsize", JsonConverter.INTEGER,
                ConverterChain.of(new TruncateAtConverter(), new JsonIntegerConverter(new TruncateAtJsonObject())),
                ReflectiveAccessor.forMethod(TextView.class, TextUtils.TruncateAt.class, "Ellipsize")));
    }

    /** An ordinal and its TruncateAt. */
    private static final class TruncateAtConverter implements Converter<Integer, TextUtils.TruncateAt> {
        @Override
        public TextUtils.TruncateAt convert(Integer ordinal) {
            // Any other number must be a valid ordinal, indexing TruncateAt's values in
            // declaration order: 0 gives the first, and an index out of range throws
            // ArrayIndexOutOfBoundsException.
            return ordinal == Integer.MAX_VALUE ? null : TextUtils.TruncateAt.values()[ordinal];
        }

        @Override
        public Integer reverse(TextUtils.TruncateAt value) {
            // Null maps back to Integer.MAX_VALUE, so no-ellipsizing and the sentinel round-trip.
            return value == null ? Integer.MAX_VALUE : value.ordinal();
        }

        @Override
        public Class<Integer> getSourceType() {
            return Integer.class;
        }

        @Override
        public Class<TextUtils.TruncateAt> getTargetType() {
            return TextUtils.TruncateAt.class;
        }
    }
}
