/*
 * Each refresh calls PopupManager.refresh with true, on the thread that calls refresh.
 */
package com.apptimize;

/**
 * Told when the running experiments change: the visual changes are applied again.
 */
class StoreListener implements Refreshable {
    private final PopupManager outer;

    StoreListener(PopupManager outer) {
        this.outer = outer;
    }

    @Override
    public void refresh() {
        outer.refresh(true);
    }
}
