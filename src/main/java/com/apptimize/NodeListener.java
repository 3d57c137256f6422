/*
 * On window attach, posts a NodeEvaluateTask for the view's bound node to the tracker's scheduler;
 * views without a node are skipped.
 */
package com.apptimize;

import android.view.View;

/**
 * When a bound view is attached to a window again, its node applies its state again.
 */
class NodeListener implements View.OnAttachStateChangeListener {
    private final ViewTracker viewTracker;

    NodeListener(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        ViewNode node = viewTracker.getBinding(view);
        if (node != null) {
            viewTracker.getScheduler().post(new NodeEvaluateTask(this, node));
        }
    }

    /**
     * Detach is ignored; the node is evaluated again only on the next attach.
     */
    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
