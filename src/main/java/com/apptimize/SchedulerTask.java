/*
 * Hands the Scheduler a new ActivityCallback built around this task, so the follow-up work runs
 * through the scheduler.
 */
package com.apptimize;

class SchedulerTask extends Counter {
    final Scheduler scheduler;
    final ScreenshotReporter reporter;

    SchedulerTask(ScreenshotReporter reporter, Scheduler scheduler) {
        this.reporter = reporter;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.schedule(new ActivityCallback(this));
    }
}
