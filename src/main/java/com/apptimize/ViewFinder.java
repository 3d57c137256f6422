/*
 * Forwards fragment lifecycle calls to registered ScreenCallbacks, and hands views to the
 * ViewBinder. Hooks on the five Fragment methods are installed only when the first listener is
 * added. onCall then passes each hooked call to every listener in order. The copy-on-write list
 * lets hook callbacks iterate while another thread adds a listener.
 */
package com.apptimize;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds what the views of a screen belong to: it has each bound view listened to, and tells its
 * listeners of the fragments' lifecycle calls (hooked once a listener is added).
 */
class ViewFinder extends MethodHookListener {
    private static final String[] FRAGMENT_METHODS = {"onAttach", "onCreate", "onViewCreated", "onStart", "onDestroy"};
    private final ViewTracker viewTracker;
    private final List<ScreenCallbacks> listeners = new CopyOnWriteArrayList<>();

    ViewFinder(ViewTracker viewTracker, ClassLoader classLoader, SdkContext sdkContext) {
        this.viewTracker = viewTracker;
    }

    void track(View view) {
        viewTracker.viewBinder.bind(view);
    }

    static boolean isLeafView(View view) {
        return !(view instanceof ViewGroup);
    }

    void addListener(ScreenCallbacks listener) {
        // Hooks are installed only while the list is still empty, that is, on the first add; later
        // adds rely on the same hooks.
        if (listeners.isEmpty()) {
            for (String name : FRAGMENT_METHODS) {
                DeviceHooks.hookAllNamed(Fragment.class, name, this);
            }
        }
        listeners.add(listener);
    }

    @Override
    public void onCall(Method method, Object receiver, Object[] args, Object result) {
        // Calls whose receiver is not a Fragment are ignored.
        if (!(receiver instanceof Fragment)) {
            return;
        }
        Fragment fragment = (Fragment) receiver;
        for (ScreenCallbacks listener : listeners) {
            switch (method.getName()) {
                case "onAttach":
                    listener.onActivityEvent(fragment, fragment.getActivity());
                    break;
                case "onCreate":
                    listener.onCreated(fragment);
                    break;
                case "onViewCreated":
                    // The first argument of onViewCreated is the view the fragment has just
                    // created.
                    listener.onViewEvent(fragment, (View) args[0]);
                    break;
                case "onStart":
                    listener.onStarted(fragment);
                    break;
                // onDestroy is the only remaining hooked name, so the default branch handles it.
                default:
                    listener.onDestroyed(fragment);
                    break;
            }
        }
    }
}
