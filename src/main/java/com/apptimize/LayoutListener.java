/*
 * Added as a global layout listener, it calls flushChanges on the manager on each layout pass of
 * the tree it is registered with.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * Told when a screen is laid out: the editor's reporter learns that the screen changed.
 */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final PopupManager outer;

    LayoutListener(PopupManager outer) {
        this.outer = outer;
    }

    @Override
    public void onGlobalLayout() {
        outer.flushChanges();
    }
}
