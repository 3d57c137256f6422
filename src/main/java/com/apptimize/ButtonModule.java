/*
 * Adds one property named checked to the registry. It is read and written reflectively on
 * CompoundButton and converted to and from JSON as a boolean.
 */
package com.apptimize;

import android.widget.CompoundButton;

/**
 * Registers the button property: whether a compound button is checked.
 */
final class ButtonModule {
    private ButtonModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add(ViewProperty.create("checked", JsonConverter.BOOLEAN,
                TypedIdentity.of(Boolean.class),
                ReflectiveAccessor.forMethod(CompoundButton.class, boolean.class, "Checked")));
    }
}
