/*
 * Creates the shared executors once, when the class is first used. Every thread is a daemon and
 * has the same name, so none of them keeps the process alive. Blocking work goes to the growing
 * pool. Ordered work and listener notices each have a single thread, so one never waits behind the
 * other.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's shared background threads (daemons): a pool for blocking work, one thread each for
 * ordered work and for listener notices, and one for delayed tasks.
 */
final class BackgroundExecutors {
    private static final ThreadFactory daemons = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, BackgroundExecutors.class.getSimpleName());
            thread.setDaemon(true);
            return thread;
        }
    };

    static final ExecutorService executor = Executors.newCachedThreadPool(daemons);
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(daemons);
    static final ExecutorService NOTIFIER = Executors.newSingleThreadExecutor(daemons);
    /**
     * A single thread, so delayed tasks that fall due together run one after another.
     */
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemons);
}
