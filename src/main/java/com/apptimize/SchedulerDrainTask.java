/*
 * Hands the Scheduler a new EventGroup built around this task, so the follow-up work runs through
 * the scheduler rather than inline.
 */
package com.apptimize;

class SchedulerDrainTask extends Counter {
    final Scheduler scheduler;
    final ScreenshotReporter reporter;

    SchedulerDrainTask(ScreenshotReporter reporter, Scheduler scheduler) {
        this.reporter = reporter;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.schedule(new EventGroup(this));
    }
}
