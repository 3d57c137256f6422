package com.apptimize;

import android.app.Activity;

/**
 * Removes the popup from the manager's view cache and then flushes the manager's changes.
 */
class DismissPopupCallback extends ActivityTask {

  final PopupView popup;
  final PopupManager manager;

  DismissPopupCallback(PopupManager popupManager, PopupView popupView) {
    manager = popupManager;
    popup = popupView;
  }

  @Override
  public void onActivity(Activity activity) {
    manager.viewCache.remove(popup);
    manager.flushChanges();
  }
}
