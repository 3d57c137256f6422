package com.apptimize;

import android.app.Activity;

/**
 * Updates the manager's tracker and data for the given activity, using the activity's own data
 * when the activity is allowed and the root data otherwise.
 */
class ScreenChangeCallback extends ActivityCallback {

  final PopupManager manager;

  ScreenChangeCallback(PopupManager popupManager) {
    manager = popupManager;
  }

  @Override
  public void onActivity(Activity activity) {
    if (manager.isActivityAllowed(activity)) {
      DeviceHooks.deactivate();
      ExperimentCollector collector = manager.getActivityData(activity);
      manager.tracker.update(collector.getNode());
      manager.updateData(manager.getActivityData(activity), ViewUtils.getRootView(activity));
      if (PopupManager.state == 0) return;
    }
    DeviceHooks.activate();
    PopupNode node = manager.rootDataForActivity(activity);
    manager.tracker.update(node);
    manager.updateData(null, ViewUtils.getRootView(activity));
  }
}
