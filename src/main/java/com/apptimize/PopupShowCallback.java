package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Updates the manager's tracker and data for the popup, using the popup's view data
 * when the activity is allowed.
 */
class PopupShowCallback extends ActivityTask {

  final PopupManager manager;
  final PopupView popup;
  final View root;

  PopupShowCallback(PopupManager popupManager, PopupView popupView, View rootView) {
    manager = popupManager;
    popup = popupView;
    root = rootView;
  }

  @Override
  public void onActivity(Activity activity) {
    if (manager.isActivityAllowed(activity)) {
      manager.tracker.sendTrackingEvents(manager.getViewData(activity, popup, root).getBindings());
      manager.attachListeners(manager.getViewData(activity, popup, root), root);
      if (PopupManager.state == 0) return;
    }
    manager.tracker.sendTrackingEvents(
        manager.getViewBindings(activity, popup));
    manager.attachListeners(null, root);
  }
}
