package com.apptimize;

import android.app.Activity;

class ActivityCallback extends ActivityTask {
    final SchedulerTask schedulerTask;

    ActivityCallback(SchedulerTask schedulerTask) {
        this.schedulerTask = schedulerTask;
    }

    @Override
    public void onActivity(Activity activity) {
        ScreenshotReporter.access$000(schedulerTask.this$0, activity);
    }
}
