/*
 * Turns the platform's activity callbacks into calls on the shared ActivityTracker. Start and
 * resume mark an activity visible, pause puts it aside, and stop removes it; only the stop that
 * empties the visible set schedules the app's stop.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Feeds an ActivityTracker from the activity lifecycle: an activity that starts or resumes is visible, a paused
 * one is kept aside, and when the last visible one stops the app's stop is scheduled.
 */
class ActivityBinding implements Application.ActivityLifecycleCallbacks {
    private final ActivityTracker tracker;

    ActivityBinding(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.trackActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Taken out of the paused set before it is tracked again, so one activity is never both
        // paused and visible.
        tracker.removePausedActivity(activity);
        tracker.trackActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        tracker.addPausedActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean last;
        // The removal and the emptiness check run under the tracker's lock as one step, so no
        // other change to the set can fall between them.
        synchronized (tracker) {
            // remove returns false for an activity that was never tracked, so its stop schedules
            // nothing even if the set is already empty.
            last = tracker.visibleActivities.remove(activity) && tracker.visibleActivities.isEmpty();
        }
        if (last) {
            // Called after the lock is released, so scheduling never runs while holding the
            // tracker.
            tracker.scheduleStop(tracker.isInternalCall());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
