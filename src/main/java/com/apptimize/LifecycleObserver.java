/*
 * Only registration is exposed. This interface offers no way to remove a listener.
 */
package com.apptimize;

/**
 * Something that reports the app's foreground and background transitions to the listeners added to it.
 */
interface LifecycleObserver {
    void addListener(ActivityCallbacks2 listener);
}
