/*
 * Runs Counter tasks inline or on an executor, catching runtime exceptions so a failing task is
 * logged instead of ending its thread.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

/**
 * Runs a task now, or hands it to an executor, logging whatever it throws.
 */
final class Dispatcher2 {
    private static final String TAG = Dispatcher2.class.getSimpleName();

    private Dispatcher2() {
    }

    static void dispatch(String tag, Counter task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Log2.errorGated(tag, task.getClass().getSimpleName(), e);
        }
    }

    static void dispatch(ExecutorService executor, final Counter task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Logs under Dispatcher2's own tag, not the caller's.
                dispatch(TAG, task);
            }
        });
    }
}
