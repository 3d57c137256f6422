/*
 * Hooks an AdapterView's node to the two events that change its item views, adapter data changes
 * and scrolls, and both post their rebinding through the tracker's Scheduler.
 */
package com.apptimize;

import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Keeps an AdapterView's node up to date: it binds the item views again when the adapter's data
 * change and when the list scrolls (its item views are recycled for other positions).
 */
class AdapterBinder {
    private final ViewTracker viewTracker;

    AdapterBinder(ViewTracker viewTracker, SdkContext sdkContext) {
        this.viewTracker = viewTracker;
    }

    void bind(AdapterView view, AdapterViewNode node) {
        Adapter adapter = view.getAdapter();
        // With no adapter yet, no data observer is added, and this call does not watch an adapter
        // set later.
        if (adapter != null) {
            adapter.registerDataSetObserver(new AdapterListener(viewTracker.getScheduler(), node));
        }
        // The listener sits on the view tree, so any scroll in that tree posts a rebind; each bind
        // call adds new listeners.
        view.getViewTreeObserver().addOnScrollChangedListener(new AdapterViewController(viewTracker.getScheduler(), node));
    }
}
