/*
 * Records a fragment with the PopupManager and attaches listeners to its root view. If visibility
 * filtering is off, or the fragment is known to be visible, listeners are attached with the
 * fragment's object data. Otherwise, bindings are fetched and listeners are attached with null
 * data.
 */
package com.apptimize;

import android.view.View;

class FragmentVisibilityTask extends Counter {
    final Object fragment;
    final View root;
    final Integer pageAdapterPosition;
    final PopupManager popupManager;

    FragmentVisibilityTask(PopupManager popupManager, Object fragment, View root, Integer pageAdapterPosition) {
        this.popupManager = popupManager;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        this.popupManager.objectCache.track(this.fragment);
        // A fragment that is missing from visibilityByObject counts as not visible when filtering
        // is on.
        Boolean bool = this.popupManager.visibilityByObject.get(this.fragment);
        if (!this.popupManager.filterByVisibility || (bool != null && bool.booleanValue())) {
            this.popupManager.attachListeners(this.popupManager.getObjectData(this.fragment, this.root, this.pageAdapterPosition), this.root);
            // When PopupManager.state is nonzero, the code falls through, so the null-data path
            // also runs after the data path.
            if (PopupManager.state == 0) {
                return;
            }
        }
        this.popupManager.getObjectBindings(this.fragment, this.pageAdapterPosition);
        this.popupManager.attachListeners(null, this.root);
    }
}
