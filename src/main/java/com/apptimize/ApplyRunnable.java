/*
 * Refreshes popups, then has the manager apply its pending changes.
 */
package com.apptimize;

/**
 * Applies the bundles in force to every screen that has a node tree.
 */
class ApplyRunnable extends Counter {
    final ConfigApplyTask task;

    ApplyRunnable(ConfigApplyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The popup refresh runs to completion on this thread before the manager's changes are
        // flushed.
        new PopupRefreshTask(task.manager).run();
        task.manager.flushChanges();
    }
}
