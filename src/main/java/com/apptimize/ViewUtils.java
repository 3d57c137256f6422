/*
 * Returns an activity's window decor view, the top of its view tree.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * View helpers of the visual experiments.
 */
final class ViewUtils {
    private ViewUtils() {
    }

    static View getRootView(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
