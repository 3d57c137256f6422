/*
 * Replays the opening of an activity's lifecycle on the wrapper when run: it reports the activity
 * as created with no saved state, then as resumed, in that order.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleTask extends Counter {
    final Application2 owner;
    final LifecycleCallbacksWrapper wrapper;
    final Activity activity;

    ActivityLifecycleTask(Application2 application, LifecycleCallbacksWrapper wrapper, Activity activity) {
        this.owner = application;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        wrapper.onActivityCreated(activity, null);
        wrapper.onActivityResumed(activity);
    }
}
