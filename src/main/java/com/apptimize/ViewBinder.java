/*
 * Adds listeners to each view at most once. Bound views are kept in a weak set, so binding does
 * not keep a view alive after it is discarded.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Listens to each bound view once: its node applies its state again when the view is attached,
 * and after each layout (a group's node then binds its children again).
 */
class ViewBinder {
    private final ViewTracker viewTracker;
    private final Set<View> bound = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    ViewBinder(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    void bind(View view) {
        // add returns false for a view already bound, which keeps repeated bind calls from
        // stacking duplicate listeners.
        if (!bound.add(view)) {
            return;
        }
        view.addOnAttachStateChangeListener(new NodeListener(viewTracker));
        // Every view gets a NodeListener for attach changes; its layout listener is a
        // NodeCollection for groups and a NodeController for other views.
        if (view instanceof ViewGroup) {
            view.addOnLayoutChangeListener(new NodeCollection(viewTracker));
        } else {
            view.addOnLayoutChangeListener(new NodeController(viewTracker));
        }
    }
}
