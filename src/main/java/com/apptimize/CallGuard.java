/*
 * Keeps a per-thread counter in a one-element array, so enter and exit change it in place without
 * boxing. Each enter needs a matching exit, or the thread's count stays raised.
 */
package com.apptimize;

/**
 * Counts how deeply the current thread is inside DeviceHooks.dispatch.
 */
final class CallGuard {
    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    void enter() {
        depth.get()[0]++;
    }

    void exit() {
        depth.get()[0]--;
    }

    int count() {
        return depth.get()[0];
    }
}
