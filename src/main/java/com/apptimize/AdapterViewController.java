/*
 * Turns each scroll of the window into a rebind task for one AdapterView's node, posted on the
 * Scheduler.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * Told when the window scrolls: the AdapterView's node binds its (recycled) item views again.
 */
class AdapterViewController implements ViewTreeObserver.OnScrollChangedListener {
    private final Scheduler scheduler;
    private final AdapterViewNode node;

    AdapterViewController(Scheduler scheduler, AdapterViewNode node) {
        this.scheduler = scheduler;
        this.node = node;
    }

    @Override
    public void onScrollChanged() {
        // Every scroll event posts its own task, so a fast scroll queues many rebinds.
        scheduler.post(new AdapterViewRefreshTask(this, node));
    }
}
