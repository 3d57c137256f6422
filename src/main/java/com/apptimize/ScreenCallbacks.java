/*
 * Callbacks about a target object: its creation, start and destruction, plus activity and view
 * events for it.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public interface ScreenCallbacks {
    public void onCreated(Object target);

    public void onDestroyed(Object target);

    public void onStarted(Object target);

    public void onActivityEvent(Object target, Activity activity);

    public void onViewEvent(Object target, View view);
}
