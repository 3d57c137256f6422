/*
 * Listens for layout changes on bound view groups and posts a NodeUpdateTask for the view's node
 * to the tracker's scheduler.
 */
package com.apptimize;

import android.view.View;

/**
 * After a bound view group's layout, its node binds its children again (some may be new).
 */
class NodeCollection implements View.OnLayoutChangeListener {
    private final ViewTracker viewTracker;

    NodeCollection(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ViewNode node = viewTracker.getBinding(view);
        // Views with no bound node are ignored.
        if (node != null) {
            viewTracker.getScheduler().post(new NodeUpdateTask(this, node));
        }
    }
}
