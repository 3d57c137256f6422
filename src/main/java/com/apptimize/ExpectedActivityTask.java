/*
 * Runs an ActivityTask against the Activity it was created for and reports start and finish to
 * Config.taskMonitor when one is set. The finish call sits in finally, so a monitor present for
 * the whole run sees a finish for each start even when execute throws.
 */
package com.apptimize;

import android.app.Activity;

class ExpectedActivityTask extends Counter {
    final ActivityTask taskToRun;
    final Activity expectedActivity;
    final Scheduler scheduler;

    ExpectedActivityTask(Scheduler scheduler, ActivityTask taskToRun, Activity expectedActivity) {
        this.scheduler = scheduler;
        this.taskToRun = taskToRun;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        try {
            if (Config.taskMonitor != null) {
                Config.taskMonitor.onTaskStarted(this.taskToRun);
            }
            this.taskToRun.execute(this.expectedActivity);
        } finally {
            if (Config.taskMonitor != null) {
                Config.taskMonitor.onTaskFinished();
            }
        }
    }
}
