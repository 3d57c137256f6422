/*
 * The setIndex method records a new adapter position and reapplies state only when the position
 * changed. Rebinding a recycled view to the same position therefore does nothing. The
 * createViewInfo method keys its ProxyCache entry by the current index.
 */
package com.apptimize;

import android.view.View;

/**
 * The node of an adapter's item view: the view is recycled, so its place in the path is the
 * adapter position it shows now.
 */
class ItemViewNode extends ViewTracker2 {
    private Integer index;

    ItemViewNode(View view, ExperimentNode provider, Integer index, ViewTracker viewFactory) {
        super(view, provider, index, viewFactory);
        this.index = index;
    }

    void setIndex(Integer index) {
        // A null index throws here, because equals is called on it.
        if (!index.equals(this.index)) {
            this.index = index;
            applyState();
        }
    }

    @Override
    protected AttributeSet createViewInfo(View v) {
        return ProxyCache.getOrCreate(STRINGS[19], v.getClass(), null, index);
    }
}
