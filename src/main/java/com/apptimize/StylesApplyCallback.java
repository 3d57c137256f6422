package com.apptimize;

import android.app.Activity;

/**
 * Applies the task's styles to all data when the style version check passes.
 */
class StylesApplyCallback extends ActivityCallback {

  final StyleUpdateTask owner;

  StylesApplyCallback(StyleUpdateTask updateTask) {
    owner = updateTask;
  }

  @Override
  public void onActivity(Activity activity) {
    if (MapUtils.isNewer(owner.manager.idProvider.getStyleVersion(), owner.styleVersion)) {
      owner.manager.idProvider.setStyles(owner.styles);
      for (RootNode root : owner.manager.getAllData()) {
        root.applyStyles(owner.manager.idProvider);
      }
    }
  }
}
