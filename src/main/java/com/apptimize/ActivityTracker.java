/*
 * Tracks whether the app is in the foreground from activity starts and stop requests, using an
 * AppState machine guarded by the object's lock. trackActivity reports a start only when no
 * activity was visible before. scheduleStop moves to STOPPING and fires or arms a timer.
 * notifyStopped completes only a STOPPING state, so a start in between cancels the stop. Listeners
 * get transitions outside the lock, and a newly added listener first receives a replay of the last
 * transition, built from mode and currentActivity.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks activity starts and delayed stops and forwards the resulting transitions to registered listeners.
 */
public class ActivityTracker implements LifecycleObserver, ActivityCallbacks {

    private static final String TAG = ActivityTracker.class.getSimpleName();
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private final EventSink eventSink;
    private final SdkContext config;

    /**
     * A copy-on-write list lets the notify loops iterate without the lock while addListener
     * appends at the same time.
     */
    private List<GatedActivityCallbacks> listeners = new CopyOnWriteArrayList<>();
    /**
     * The sets have weak keys, so tracking an activity does not keep it from being collected. An
     * entry can vanish without a remove call.
     */
    Set<Activity> visibleActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private Set<Activity> pausedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    /**
     * mode and currentActivity record the last reported transition so addListener can replay it.
     * They are written outside the lock.
     */
    private ActivityMode mode = ActivityMode.NONE;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private Timer timer;
    private AppState state;

    /**
     * The timer's callback wraps this tracker. A null application registers no ActivityBinding,
     * leaving only the package-level methods to feed the tracker.
     */
    public ActivityTracker(Application2 application, SdkContext config, EventSink eventSink) {
        int flag = Counter.count;
        this.eventSink = eventSink;
        this.config = config;
        this.timer = config.getTimers().create(new TimerCallback(this));
        this.state = AppState.INITIAL;

        if (application != null) {
            application.addListener(new ActivityBinding(this));
        }
        if (flag != 0) {
            Counter.count++;
        }
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
        // Each character is XORed with a mask chosen by its index modulo 5, so indexes 0, 5 and 10
        // share one mask. The same mask undoes itself, and the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 54;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 92;
                    break;
                case 3:
                    mask = 108;
                    break;
                default:
                    mask = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void addListener(ActivityCallbacks2 listener) {
        notifyListener(listener);
        listeners.add(new GatedActivityCallbacks(this.eventSink, listener));
    }

    private void notifyListener(ActivityCallbacks2 listener) {
        Activity activity = currentActivity.get();
        // There is no replay before any start, or once the activity has been collected. NONE mode
        // also produces no call.
        if (activity == null) {
            return;
        }

        switch (mode) {
            case FIRST_STARTED:
                listener.onFirstStarted(activity);
                break;
            case STOPPED:
                listener.onStopped();
                break;
            case STARTED:
                listener.onStarted(activity);
                break;
            default:
                break;
        }
    }

    /*package*/ final void notifyStopped() {
        int flag = Counter.count;
        boolean shouldNotify = false;

        synchronized (this) {
            // Only STOPPING turns into STOPPED here. A repeated call, or one after
            // onActivityStarted has reset the state to STARTED, changes nothing and notifies no
            // one.
            if (this.state == AppState.STOPPING) {
                this.state = AppState.STOPPED;
                shouldNotify = true;
                if (flag != 0) {
                    shouldNotify = false;
                }
            }
        }

        if (shouldNotify) {
            mode = ActivityMode.STOPPED;
            for (ActivityCallbacks2 listener : listeners) {
                listener.onStopped();
                if (flag != 0) {
                    break;
                }
            }
        }
    }

    /*package*/ synchronized void scheduleStop(boolean immediate) {
        // A request while already stopping or stopped only logs, so it does not restart the 600 ms
        // delay.
        if (state != AppState.STOPPING && state != AppState.STOPPED) {
            state = AppState.STOPPING;

            // With immediate and Counter.count zero, the timer fires now and nothing is scheduled.
            // Otherwise execution falls through to the 600 ms schedule.
            if (immediate) {
                timer.fire();
                if (Counter.count == 0) {
                    return;
                }
            }

            timer.schedule(600L);
            return;
        }
        Log2.info(TAG, STRINGS[3]);
    }

    private void onActivityStarted(Activity activity) {
        int flag = Counter.count;
        boolean shouldNotify = false;
        boolean firstStart = false;

        synchronized (this) {
            // With Counter.count zero, every case breaks. STARTED only logs a warning. STOPPING
            // silently returns to STARTED, so a pending stop finds no STOPPING state. INITIAL
            // notifies as a first start, and STOPPED notifies as a normal start. With a nonzero
            // count, each case falls into the ones below it.
            switch (state) {
                case STARTED:
                    Log2.warningLocal(TAG, STRINGS[0]);
                    if (flag == 0) {
                        break;
                    }
                case STOPPING:
                    state = AppState.STARTED;
                    if (flag == 0) {
                        break;
                    }
                case INITIAL:
                    shouldNotify = true;
                    firstStart = true;
                    state = AppState.STARTED;
                    if (flag == 0) {
                        break;
                    }
                case STOPPED:
                    shouldNotify = true;
                    state = AppState.STARTED;
                    break;
                default:
                    break;
            }
        }

        if (shouldNotify) {
            // The mode and activity are stored before the loop, so a listener added during
            // notification replays this same transition.
            mode = firstStart ? ActivityMode.FIRST_STARTED : ActivityMode.STARTED;
            currentActivity = new WeakReference<>(activity);

            for (ActivityCallbacks2 listener : listeners) {
                // On a first start, the continue means listeners get only onFirstStarted and not
                // onStarted as well, when Counter.count is zero.
                if (firstStart) {
                    listener.onFirstStarted(activity);
                    if (flag == 0) {
                        continue;
                    }
                }

                listener.onStarted(activity);
                if (flag != 0) {
                    break;
                }
            }
        }
    }

    /*package*/ final boolean isInternalCall() {
        int flag = Counter.count;
        // The current thread's stack is scanned for a frame whose class and method names equal
        // STRINGS[1] and STRINGS[2]. With Counter.count nonzero, only the first frame is examined.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().equals(STRINGS[1]) &&
                    element.getMethodName().equals(STRINGS[2])) {
                return true;
            }
            if (flag != 0) {
                break;
            }
        }

        return false;
    }

    /*package*/ final void trackActivity(Activity activity) {
        boolean shouldNotify;
        // The emptiness check and the add happen together under the lock. A second visible
        // activity therefore never reports another start, and neither do two threads racing to add
        // the first.
        synchronized (this) {
            shouldNotify = visibleActivities.isEmpty();
            visibleActivities.add(activity);
        }

        if (shouldNotify) {
            onActivityStarted(activity);
        }
    }

    /*package*/ synchronized void addPausedActivity(Activity activity) {
        pausedActivities.add(activity);
    }

    /*package*/ final synchronized void removePausedActivity(Activity activity) {
        pausedActivities.remove(activity);
    }
}
