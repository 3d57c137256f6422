package com.apptimize;

import android.app.Activity;

/**
 * Applies the task's styles to all data when the style version check passes.
 */
class StylesApplyCallback extends ActivityTask {

  final StyleUpdateTask owner;

  StylesApplyCallback(StyleUpdateTask updateTask) {
    owner = updateTask;
  }

  @Override
  public void onActivity(Activity activity) {
    if (MapUtils.isNewer(owner.popupManager.idProvider.getStyleVersion(), owner.styleVersion)) {
      owner.popupManager.idProvider.setStyles(owner.styles);
      for (RootNode root : owner.popupManager.getAllData()) {
        root.applyStyles(owner.popupManager.idProvider);
      }
    }
  }
}
