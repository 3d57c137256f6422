/*
 * Keeps the view properties in registration order and looks them up by name or setter, checking
 * each against the view; add() also hooks the setter through HookInstaller. describeProperties()
 * turns every property a view has into an id/value JSON pair.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view properties that visual experiments can change, found by id; the property modules
 * register them here, and a registered property's setter is hooked so that the app's own calls
 * reach the view's node.
 */
class ModuleRegistry {
    private static final String TAG = ModuleRegistry.class.getSimpleName();
    private final List<ViewProperty<?, ?, ?>> properties = new ArrayList<>();
    private ViewTracker viewTracker;

    void setViewTracker(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    /**
     * setViewTracker must come first: a property added while no tracker is set is listed, but its
     * setter is never hooked.
     */
    void add(ViewProperty<?, ?, ?> property) {
        properties.add(property);
        if (viewTracker != null && property.getSetter() != null) {
            HookInstaller.add(property.getSetter(), viewTracker.dispatcher);
        }
    }

    ViewProperty<?, ?, ?> findProperty(View view, String id) {
        for (ViewProperty<?, ?, ?> property : properties) {
            // The first property in registration order that has this name and applies to the view
            // wins, so one name can serve several view types.
            if (property.getName().equals(id) && property.appliesTo(view)) {
                return property;
            }
        }
        return null;
    }

    ViewProperty<?, ?, ?> findProperty(View view, Method setter) {
        for (ViewProperty<?, ?, ?> property : properties) {
            if (setter.equals(property.getSetter()) && property.appliesTo(view)) {
                return property;
            }
        }
        return null;
    }

    /** The id and current value of each property the view has. */
    JSONArray describeProperties(View view) {
        JSONArray result = new JSONArray();
        for (ViewProperty<?, ?, ?> property : properties) {
            if (!property.appliesTo(view)) {
                continue;
            }
            try {
                Object value = property.getValue(view);
                JSONObject json = new JSONObject();
                json.put(ViewTracker2.STRINGS[12], property.getName());
                // JSONObject.NULL keeps the key present; putting a plain null would drop it.
                json.put(ViewTracker2.STRINGS[14], value == null ? JSONObject.NULL : value);
                result.put(json);
            } catch (ViewException | JSONException e) {
                // A property that fails to read is logged and left out; the others are still
                // listed.
                Log2.debug(TAG, property.getName(), e);
            }
        }
        return result;
    }
}
