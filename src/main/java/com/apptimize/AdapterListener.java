/*
 * Turns an adapter's data change into a rebind task posted on the Scheduler.
 */
package com.apptimize;

import android.database.DataSetObserver;

/**
 * Told when an adapter's data change: the AdapterView's node binds its item views again.
 */
class AdapterListener extends DataSetObserver {
    private final Scheduler scheduler;
    private final AdapterViewNode node;

    AdapterListener(Scheduler scheduler, AdapterViewNode node) {
        this.scheduler = scheduler;
        this.node = node;
    }

    @Override
    public void onChanged() {
        // Posting instead of binding here moves the work off the adapter's notify call;
        // invalidation is not overridden, so it triggers nothing.
        scheduler.post(new AdapterViewUpdateTask(this, node));
    }
}
