/*
 * Refreshable that calls SyncManager.resume on each refresh and keeps no state beyond that
 * manager.
 */
package com.apptimize;

/**
 * Resumes SyncManager's channel, when it should run, each time the experiments change.
 */
class ConfigListener implements Refreshable {
    final SyncManager outer;

    ConfigListener(SyncManager outer) {
        this.outer = outer;
    }

    @Override
    public void refresh() {
        outer.resume();
    }
}
