/*
 * Registers the SDK's lifecycle listeners on the host Application. It keeps the Activity it was
 * created from, if any, so each listener can be told about it, since that activity's own callbacks
 * came before the listener was registered.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * The host Application: registers the SDK's activity lifecycle listeners. When the SDK is started from an
 * Activity, that activity's creation and resume are replayed to each listener.
 */
class Application2 {
    private final Application application;
    private final WeakReference<Activity> startActivity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    Application2(Context context) {
        // The application context is cast directly, so a context whose application is not an
        // Application throws here.
        this.application = (Application) context.getApplicationContext();
        // Weakly held, so the SDK does not keep the starting activity alive; it is null when the
        // SDK was started from another kind of Context.
        this.startActivity = new WeakReference<>(context instanceof Activity ? (Activity) context : null);
    }

    void addListener(Application.ActivityLifecycleCallbacks listener) {
        LifecycleCallbacksWrapper wrapper = new LifecycleCallbacksWrapper(listener);
        // The same wrapper is registered and replayed to, so the replay reaches the listener
        // through the path that later real callbacks take.
        application.registerActivityLifecycleCallbacks(wrapper);
        Activity activity = startActivity.get();
        if (activity != null) {
            // Posted to the main looper, so the replay runs on the main thread after the current
            // work; it is skipped once the activity has been collected.
            handler.post(new ActivityLifecycleTask(this, wrapper, activity));
        }
    }
}
