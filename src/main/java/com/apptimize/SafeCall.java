/*
 * The Runnable forms catch only RuntimeException, so Errors still propagate. The two-argument form
 * uses the task's simple class name as the log message.
 */
package com.apptimize;

import java.util.concurrent.Callable;

/**
 * Runs a task so that an exception it throws is logged instead of reaching the caller.
 */
public final class SafeCall {
    private SafeCall() {
    }

    public static void run(String tag, Runnable task) {
        run(tag, task, task.getClass().getSimpleName());
    }

    public static void run(String tag, Runnable task, String message) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Log2.error(tag, message, e);
        }
    }

    /** Returns the call's result, or the fallback when it throws (rethrown only if asked). */
    public static Object run(String tag, Object fallback, Callable<?> call, boolean rethrow) {
        try {
            return call.call();
        } catch (Exception e) {
            Log2.error(tag, e.toString(), e);
            if (rethrow) {
                // Checked exceptions are wrapped so they can be rethrown without being declared;
                // runtime exceptions pass through unchanged.
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
            return fallback;
        }
    }
}
