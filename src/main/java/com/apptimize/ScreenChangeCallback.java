package com.apptimize;

import android.app.Activity;

import java.util.List;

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
      RootNode collector = manager.getActivityData(activity);
      manager.tracker.sendTrackingEvents(collector.getNode());
      manager.attachListeners(manager.getActivityData(activity), ViewUtils.getRootView(activity));
      if (PopupManager.state == 0) return;
    }
    DeviceHooks.activate();
    List<AttributeSet> node = manager.getActivityBindings(activity);
    manager.tracker.sendTrackingEvents(node);
    manager.attachListeners(null, ViewUtils.getRootView(activity));
  }
}
