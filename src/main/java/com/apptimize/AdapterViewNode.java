/*
 * Gives an AdapterView's node its children by binding each on-screen item view with the adapter
 * position it now shows. The list is rebuilt on each call, since recycled views change position.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * The node of an AdapterView: its item views are bound as items, by adapter position.
 */
class AdapterViewNode extends ViewTracker2 {
    private final ViewTracker viewFactory;

    AdapterViewNode(AdapterView view, ExperimentNode provider, Integer viewId, ViewTracker viewFactory) {
        super(view, provider, viewId, viewFactory);
        this.viewFactory = viewFactory;
    }

    @Override
    protected List<ViewNode> collectChildren() {
        List<ViewNode> items = new ArrayList<>();
        View view = getViewRef().get();
        // Also covers a view that is gone, since instanceof is false for null; the node then has
        // no children.
        if (!(view instanceof AdapterView)) {
            return items;
        }
        AdapterView<?> adapterView = (AdapterView<?>) view;
        int first = adapterView.getFirstVisiblePosition();
        for (int i = 0; i < adapterView.getChildCount(); i++) {
            // Position is the first visible position plus the child index: with position 20 first
            // on screen, child 2 is bound as item 22.
            items.add(viewFactory.bindView(adapterView.getChildAt(i), this, first + i));
        }
        return items;
    }
}
