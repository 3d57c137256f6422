/*
 * Forwards every scroll change of the observed view tree to PopupManager.flushChanges, so
 * flushChanges runs on each scroll step.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * Told when a screen scrolls: the editor's reporter learns that the screen changed.
 */
class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    private final PopupManager outer;

    ScrollListener(PopupManager outer) {
        this.outer = outer;
    }

    @Override
    public void onScrollChanged() {
        outer.flushChanges();
    }
}
