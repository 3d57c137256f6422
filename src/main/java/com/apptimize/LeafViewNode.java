/*
 * Passes its arguments unchanged to ViewTracker2 and adds no behavior. Any View type can back it.
 */
package com.apptimize;

import android.view.View;

/**
 * The node of a view that has no child views.
 */
class LeafViewNode extends ViewTracker2 {
    LeafViewNode(View view, ExperimentNode provider, Integer viewId, ViewTracker viewFactory) {
        super(view, provider, viewId, viewFactory);
    }
}
