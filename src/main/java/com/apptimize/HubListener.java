/*
 * Maps a popup being shown or dismissed to the manager's attach or detach call. It passes the
 * popup and, on show, its view.
 */
package com.apptimize;

import android.view.View;

/**
 * Hands the popups that the EventHub sees to the visual-experiment manager.
 */
class HubListener {
    private final PopupManager outer;

    HubListener(PopupManager outer) {
        this.outer = outer;
    }

    void onShown(PopupView popup, View view) {
        outer.onViewAttached(popup, view);
    }

    void onDismissed(PopupView popup) {
        outer.onViewDetached(popup);
    }
}
