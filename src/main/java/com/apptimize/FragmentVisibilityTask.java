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
        Boolean bool = (Boolean) this.popupManager.visibilityByObject.get(this.fragment);
        if (!this.popupManager.filterByVisibility || (bool != null && bool.booleanValue())) {
            PopupManager.access$1600(this.popupManager, PopupManager.access$2100(this.popupManager, this.fragment, this.root, this.pageAdapterPosition), this.root);
            if (PopupManager.controlFlag == 0) {
                return;
            }
        }
        PopupManager.access$2200(this.popupManager, this.fragment, this.pageAdapterPosition);
        PopupManager.access$1600(this.popupManager, null, this.root);
    }
}
