/*
 * Coordinates sync rounds with a daemon java.util.Timer. schedule keeps at most one
 * DispatchTimerTask armed, at the earliest requested time. runSync performs one round, setting
 * running so that stop can let it finish, then reports through a SessionCallback whether to retry
 * at once. fetch builds the request body and tries servers in order. attach must come first; until
 * then startIfReady and runSync do nothing.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExperimentManager's sync client. Its sync rounds run one at a time on its own thread, at once when
 * asked or after the interval. While there is no config a round downloads it from the fetcher's
 * servers; after that a round is ExperimentManager.refreshExperimentsFromServer, which posts the SDK's
 * state and pending events through fetch() to the servers its config names.
 */
class TimingSource {
    static final String TAG = TimingSource.class.getSimpleName();
    /**
     * A single daemon thread, so its work never keeps the JVM from exiting.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    TimerPhase phase = TimerPhase.PENDING;
    /**
     * Daemon timer thread whose tasks run one after another; once cancelled it throws
     * IllegalStateException on any further schedule.
     */
    private final java.util.Timer clock = new java.util.Timer(TAG, true);
    private final ConfigFetcher fetcher;
    private final long intervalMs;
    private ExperimentManager manager;
    /**
     * The armed task and, in pendingAt, its absolute wall-clock due time in ms; both are guarded
     * by this object's lock.
     */
    private DispatchTimerTask pending;
    private long pendingAt;
    private boolean stopped;
    private boolean running;
    /**
     * Written by fetch during a round without the lock and read by runSync afterwards, hence
     * volatile.
     */
    private volatile boolean batchFull;

    TimingSource(ConfigFetcher fetcher, long intervalMs) {
        this.fetcher = fetcher;
        this.intervalMs = intervalMs;
    }

    synchronized void attach(ExperimentManager manager) {
        this.manager = manager;
        fetcher.attach(manager);
    }

    synchronized void startIfReady() {
        if (manager == null) {
            return;
        }
        // The first start runs a round at once; later calls only request one, which requestSync
        // ignores unless the phase is ACTIVE.
        if (phase == TimerPhase.PENDING) {
            schedule(0L);
        } else {
            requestSync();
        }
    }

    synchronized void requestSync() {
        if (phase == TimerPhase.ACTIVE) {
            schedule(0L);
        }
    }

    synchronized void scheduleSync() {
        if (phase == TimerPhase.ACTIVE) {
            schedule(intervalMs);
        }
    }

    /** Arms the timer for a round after delayMs, unless one is due sooner. */
    synchronized void schedule(long delayMs) {
        long at = System.currentTimeMillis() + delayMs;
        // The request is dropped when stopped, when ending, or when the armed task is due no
        // later. With one due in 200 ms, asking for 60000 ms changes nothing, while asking for 0
        // cancels it and arms a new one. The stopped check also keeps schedule off the cancelled
        // clock.
        if (stopped || phase == TimerPhase.ENDING || (pending != null && pendingAt <= at)) {
            return;
        }
        if (pending != null) {
            pending.cancel();
        }
        pending = new DispatchTimerTask(this);
        pendingAt = at;
        clock.schedule(pending, delayMs);
    }

    synchronized void start() {
        schedule(intervalMs);
    }

    synchronized void stop() {
        // A round in progress is left to finish, and ENDING blocks new schedules; with no round
        // running, the clock is cancelled at once.
        if (running) {
            phase = TimerPhase.ENDING;
        } else {
            finish();
        }
    }

    synchronized void finish() {
        // Set before cancelling, so schedule and runSync refuse all later work instead of calling
        // the cancelled clock.
        stopped = true;
        clock.cancel();
    }

    void runSync() {
        ExperimentManager target;
        synchronized (this) {
            // Cleared first, so a schedule call made during the round arms the next task instead
            // of being dropped by the pendingAt check.
            pending = null;
            target = manager;
            if (stopped || target == null) {
                return;
            }
            running = true;
        }
        // Reset before each round; fetch sets it when a sent batch held MetricsQueue.BATCH_SIZE
        // events or more, meaning more may be waiting.
        batchFull = false;
        if (target.getExperimentConfig() == null) {
            fetcher.download(fetcher.servers, new FlushTask2(this), FailurePolicy.CONTINUE);
        } else {
            target.refreshExperimentsFromServer();
        }
        synchronized (this) {
            // Cleared before the callback, so a stop() made from it finishes at once instead of
            // only setting ENDING.
            running = false;
        }
        SessionCallback callback = new SessionCallback(this);
        // A sent batch of BATCH_SIZE or more events gives onRetry; a smaller batch, or no
        // successful fetch, gives onComplete.
        if (batchFull) {
            callback.onRetry();
        } else {
            callback.onComplete();
        }
    }

    HttpURLConnection fetch(List<String> servers, PendingEvent state, VariableState variables,
                            Map<String, Object> attributes, Map<String, Object> customAttributes,
                            long lastVersion, List<JSONObject> events, ExperimentSnapshot snapshot) {
        JSONObject body;
        try {
            // The body is built once and sent unchanged to every server tried; a null snapshot
            // sends an empty enrolled list. Reading manager here without the lock relies on attach
            // having run.
            body = new JSONObject()
                    .put("userId", manager.getUserId())
                    .put("state", state.toJson())
                    .put("variables", variables.toMap())
                    .put("attributes", new JSONObject(attributes))
                    .put("customAttributes", new JSONObject(customAttributes))
                    .put("lastVersion", lastVersion)
                    .put("events", new JSONArray(events))
                    .put("enrolled", new JSONArray(snapshot == null ? Collections.emptySet() : snapshot.getEnrolledIds()));
        } catch (JSONException e) {
            // On a JSON failure no server is tried and null is returned.
            Log2.errorGated(TAG, e.toString(), e);
            return null;
        }
        // Servers are tried in list order and the first non-null connection is returned; null
        // means every attempt failed or the list was empty.
        for (String server : servers) {
            HttpURLConnection connection = fetcher.sync(server, body);
            if (connection != null) {
                batchFull = events.size() >= MetricsQueue.BATCH_SIZE;
                return connection;
            }
        }
        return null;
    }
}
