/*
 * Forwards fragment lifecycle callbacks to one PopupManager. Each callback maps to one manager
 * method and passes the fragment as the target.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Hands the fragments' lifecycle to the visual-experiment manager: a fragment's view is bound when
 * it is created, and its bindings are on screen from its start to its end.
 */
class FragmentAdapter implements ScreenCallbacks {
    final PopupManager outer;

    FragmentAdapter(PopupManager outer) {
        this.outer = outer;
    }

    /**
     * Creation is ignored. Binding waits for onViewEvent, which brings the fragment's view.
     */
    @Override
    public void onCreated(Object target) {
    }

    /**
     * Destruction is what ends the fragment's presence for the manager.
     */
    @Override
    public void onDestroyed(Object target) {
        outer.onObjectHidden(target);
    }

    @Override
    public void onStarted(Object target) {
        outer.onObjectAppeared(target);
    }

    @Override
    public void onActivityEvent(Object target, Activity activity) {
        outer.recordVisibility(target, activity);
    }

    @Override
    public void onViewEvent(Object target, View view) {
        // The third argument is always null from this path.
        outer.onObjectLayout(target, view, null);
    }
}
