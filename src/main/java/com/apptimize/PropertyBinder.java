/*
 * Answers by asking the registry for the view's property with the given id; a null lookup means
 * the view does not have it.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

/**
 * Tells which property ids a view has, so that a state keeps only the values its view can take.
 */
class PropertyBinder {
    private final ModuleRegistry registry;
    private final View view;

    PropertyBinder(ModuleRegistry registry, View view, Map<ViewProperty<?, ?, ?>, Object> originals) {
        this.registry = registry;
        this.view = view;
    }

    boolean has(String propertyId) {
        return registry.findProperty(view, propertyId) != null;
    }
}
