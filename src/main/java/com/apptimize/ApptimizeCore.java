/*
 * Holds what every event-log operation shares: its database, the queue of events not yet stored,
 * one ordered worker thread, a listener that logs each event, and a session id made fresh for each
 * instance. Work on the log must run on that worker, and checkThread enforces this. The static
 * helpers fill in an event's time and parameters.
 */
package com.apptimize;

import android.content.Context;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * The event log's context: its database, its events not stored yet, the one thread that runs its
 * work in order, the listener that sees each event, and this run's session id.
 */
class ApptimizeCore {
    static final String TAG = ApptimizeCore.class.getSimpleName();
    static boolean useLooperThread;

    final SdkContext environment;
    final EventDatabase storage;
    final Persister eventQueue;
    final ExecutorService executor;
    /**
     * A new random id for each instance, so two instances never share a session.
     */
    final String session = UUID.randomUUID().toString();
    /**
     * Immutable and empty, so every event gets empty parameters.
     */
    final Map<String, Object> attributes = Collections.emptyMap();
    private volatile Thread thread;

    final EventListener listener = new EventListener() {
        @Override
        public void onEvent(JSONObject event) {
            // Each event is written to the debug log as its JSON text.
            DebugLog.log(event.toString());
        }
    };

    ApptimizeCore(Context context, SdkContext environment) {
        this.environment = environment;
        this.storage = new EventDatabase(context);
        this.eventQueue = new Persister(storage);
        // One thread runs all tasks in submission order, and as a daemon it does not keep the
        // process alive.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                // Recorded in a volatile field so checkThread on any thread sees which thread the
                // executor made.
                thread = new Thread(task, TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    void checkThread() {
        // Throws for every caller before the executor has made its thread, because the field is
        // still null then.
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException(TAG);
        }
    }

    int storedEventCount() {
        BatchStore store = storage.batchStore();
        try {
            // Counts both stored events and those still queued in memory.
            return store.count() + eventQueue.size();
        } finally {
            // The store is closed even when counting throws.
            store.close();
        }
    }

    static void populateEvent(ApptimizeCore core, RequestBuilder<?, ?> event) {
        // Both ends get the same reading of the scheduler's clock, so the event takes no time.
        long now = core.environment.getScheduler().now();
        event.setStart(now);
        event.setEnd(now);
        populateBackfill(core, event);
    }

    static void populateBackfill(ApptimizeCore core, RequestBuilder<?, ?> event) {
        event.setParams(core.attributes);
    }
}
