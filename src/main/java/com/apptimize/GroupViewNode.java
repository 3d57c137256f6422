/*
 * Adds nothing to ViewTracker2 beyond narrowing the view type, so only a ViewGroup can back this
 * node.
 */
package com.apptimize;

import android.view.ViewGroup;

/**
 * The node of a view group: its child views get nodes of their own.
 */
class GroupViewNode extends ViewTracker2 {
    GroupViewNode(ViewGroup view, ExperimentNode provider, Integer viewId, ViewTracker viewFactory) {
        super(view, provider, viewId, viewFactory);
    }
}
