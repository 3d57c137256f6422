/*
 * A thread-local flag separates replayed calls from local ones. invoke raises the flag around the
 * reflective call, and both publish overloads skip recording while it is up. Because the flag is
 * per thread, a replay on one thread does not silence publishing on another.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Mirrors a store's changes to the SDK's other processes: it records each call with the store's
 * checksum through ApptimizeManager, and replays a peer's call on the store by its registered Method.
 * Nothing is published while a peer's call is replayed, so calls do not bounce between processes.
 */
class Publisher {
    private static final String TAG = Publisher.class.getSimpleName();
    private final Object target;
    final ApptimizeManager manager;
    final String name;
    private final Map<String, Method> methods;
    /**
     * Unset on a thread until its first invoke; isReplaying treats that null as false.
     */
    private final ThreadLocal<Boolean> replaying = new ThreadLocal<Boolean>();

    Publisher(Lifecycle target, ApptimizeManager manager, String name, Map<String, Method> methods) {
        // The cast to Object selects the general constructor. getTarget later casts back, which
        // succeeds only for targets that are Lifecycle instances.
        this((Object) target, manager, name, methods);
    }

    Publisher(Object target, ApptimizeManager manager, String name, Map<String, Method> methods) {
        this.target = target;
        this.manager = manager;
        this.name = name;
        this.methods = methods;
    }

    Lifecycle getTarget() {
        return (Lifecycle) target;
    }

    boolean isReplaying() {
        return Boolean.TRUE.equals(replaying.get());
    }

    /** Replays a peer's call; returns the store's checksum afterwards (0 for a target that has none). */
    long invoke(String method, Object[] args) {
        replaying.set(true);
        try {
            methods.get(method).invoke(target, args);
        } catch (ReflectiveOperationException e) {
            Log2.error(TAG, name + "." + method, e);
        } finally {
            // Cleared in finally, so an exception from the call cannot leave this thread in replay
            // mode and silence its later publishes.
            replaying.set(false);
        }
        // Read after the flag is cleared and after any logged failure, so the checksum reflects
        // the store as the call left it.
        return target instanceof Lifecycle ? ((Lifecycle) target).checksum() : 0;
    }

    /** Records a call that changed the store, with its checksum afterwards. */
    void publish(String method, long checksum, Object... args) {
        if (!isReplaying()) {
            manager.recordEvent(name, method, checksum, args);
        }
    }

    /** Tells the other processes the store's checksum, so that they reload and compare. */
    void publish(long checksum) {
        if (!isReplaying()) {
            manager.recordElapsed(name, checksum);
        }
    }
}
