/*
 * Runs tasks on the Android main thread through a Handler bound to the main looper. It tracks the
 * foreground activity through a weak reference, guarded by the object's lock, so it does not keep
 * the activity alive. Activity tasks are wrapped together with the activity that is current when
 * they are scheduled.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Runs the visual-experiment work on the main thread and knows the activity in front.
 */
class Scheduler {
    private static final String TAG = Scheduler.class.getSimpleName();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /**
     * Runs the task inline when already on the main thread, so it may finish before this returns;
     * otherwise the task is queued.
     */
    void schedule(Counter task) {
        if (UserIdentity.isOnMainThread()) {
            task.run();
        } else {
            post(task);
        }
    }

    void post(Counter task) {
        handler.post(task);
    }

    void scheduleForView(View view, Counter task) {
        view.post(task);
    }

    void schedule(ActivityTask task) {
        post(new ExpectedActivityTask(this, task, getCurrentActivity()));
    }

    /**
     * Unlike schedule(ActivityTask), this runs the wrapped task at once when called on the main
     * thread.
     */
    void execute(ActivityTask task) {
        schedule(new ExpectedActivityTask(this, task, getCurrentActivity()));
    }

    void checkThread() {
        if (!UserIdentity.isOnMainThread()) {
            throw new IllegalStateException(TAG + ": not on the main thread");
        }
    }

    void checkActivity(Activity activity) {
        if (activity == null || activity != getCurrentActivity()) {
            throw new IllegalStateException(TAG + ": not the current activity: " + activity);
        }
    }

    /**
     * A null token removes every callback and message pending on this handler. Tasks passed to
     * scheduleForView go through the view and are not removed here.
     */
    void reset() {
        handler.removeCallbacksAndMessages(null);
    }

    synchronized Activity getCurrentActivity() {
        return currentActivity.get();
    }

    synchronized void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Clears only if the given activity is still the current one, so a late call for an older
     * activity leaves a newer one in place.
     */
    synchronized void clearActivity(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
