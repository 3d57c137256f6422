/*
 * Passes string actions to the manager's tracker as event names and silently ignores actions of
 * any other type.
 */
package com.apptimize;

/**
 * Runs the actions of the visual changes: an action names an event, tracked through the
 * experiment manager.
 */
class ViewEventHandler {
    private final PopupManager manager;

    ViewEventHandler(PopupManager manager) {
        this.manager = manager;
    }

    void run(Object action) {
        if (action instanceof String) {
            manager.tracker.trackEventByName((String) action);
        }
    }
}
