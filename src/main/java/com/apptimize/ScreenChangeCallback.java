package com.apptimize;

import android.app.Activity;

/**
 * Updates the manager's tracker and data for the given activity, using the activity's own data
 * when the activity is allowed and the root data otherwise.
 */
class ScreenChangeCallback extends ActivityTask {

  final PopupManager manager;

  ScreenChangeCallback(PopupManager popupManager) {
    manager = popupManager;
  }

  @Override
  public void onActivity(Activity activity) {
    if (manager.isActivityAllowed(activity)) {
      DeviceHooks.deactivate();
      manager.tracker.sendTrackingEvents(manager.getActivityData(activity).getBindings());
      manager.attachListeners(manager.getActivityData(activity), ViewUtils.getRootView(activity));
      if (PopupManager.state == 0) return;
    }
    DeviceHooks.activate();
    manager.tracker.sendTrackingEvents(manager.getActivityBindings(activity));
    manager.attachListeners(null, ViewUtils.getRootView(activity));
  }
}
