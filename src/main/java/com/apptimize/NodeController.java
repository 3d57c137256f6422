/*
 * Listens for layout changes on bound views and posts a NodeRefreshTask for each view's node to
 * the tracker's scheduler, instead of running it inside the layout callback.
 */
package com.apptimize;

import android.view.View;

/**
 * After a bound view's layout, its node applies its state again.
 */
class NodeController implements View.OnLayoutChangeListener {
    private final ViewTracker viewTracker;

    NodeController(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ViewNode node = viewTracker.getBinding(view);
        if (node != null) {
            viewTracker.getScheduler().post(new NodeRefreshTask(this, node));
        }
    }
}
