/*
 * An ActivityTask whose onActivity only passes the activity on to the drain task's reporter, which
 * holds the capture logic.
 */
package com.apptimize;

import android.app.Activity;

/**
 * The screenshot update drain's task: captures the current activity once the grouped updates have settled.
 */
class EventGroup extends ActivityTask {
    final SchedulerDrainTask drainTask;

    EventGroup(SchedulerDrainTask drainTask) {
        this.drainTask = drainTask;
    }

    @Override
    public void onActivity(Activity activity) {
        drainTask.reporter.handleActivity(activity);
    }
}
