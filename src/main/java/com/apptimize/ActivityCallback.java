/*
 * Activity task that, when run for an activity, hands it to the reporter held by the wrapped
 * scheduler task.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCallback extends ActivityTask {
    final SchedulerTask schedulerTask;

    ActivityCallback(SchedulerTask schedulerTask) {
        this.schedulerTask = schedulerTask;
    }

    @Override
    public void onActivity(Activity activity) {
        schedulerTask.reporter.handleActivity(activity);
    }
}
