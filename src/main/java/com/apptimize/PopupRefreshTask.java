/*
 * Walks every RootNode the manager holds and has each rebuild its state from the manager's
 * idProvider, so changed bundles reach screens that are already built.
 */
package com.apptimize;

/**
 * Applies the bundles in force again to every screen that has a node tree.
 */
class PopupRefreshTask extends Counter {
    final PopupManager manager;

    PopupRefreshTask(PopupManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (RootNode root : manager.getAllData()) {
            root.updateIds(manager.idProvider);
        }
    }
}
