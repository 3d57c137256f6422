/*
 * Forwards all seven activity callbacks to one listener. It tracks created and resumed activities
 * in weak sets, so a second create or resume for the same activity is dropped unless a destroy or
 * pause came in between. Start, stop and save-state callbacks always pass through. Because the
 * sets are weak, an activity that is collected without a destroy call leaves no entry behind.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Hands activity lifecycle calls on to a listener, dropping a replayed creation or resume that it has already had.
 */
class LifecycleCallbacksWrapper implements Application.ActivityLifecycleCallbacks {
    private final Application.ActivityLifecycleCallbacks listener;
    /**
     * Keys are held weakly, so a tracked activity is never kept reachable from here.
     */
    private final Set<Activity> created = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private final Set<Activity> resumed = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    LifecycleCallbacksWrapper(Application.ActivityLifecycleCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The add call returns false when the activity is already in the set. An activity created
        // twice before a destroy therefore reaches the listener once.
        if (created.add(activity)) {
            listener.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        listener.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (resumed.add(activity)) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared before forwarding, so the next resume of this activity passes through.
        resumed.remove(activity);
        listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        listener.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        listener.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared on destroy, so a later creation report for the same object is forwarded again.
        created.remove(activity);
        listener.onActivityDestroyed(activity);
    }
}
