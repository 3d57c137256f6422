/*
 * Wraps each analytics call in a RequestBuilder, fills it through ApptimizeCore.populateEvent and
 * hands it to a BatchUploader with the current sync mode. Reads of the stored event log run as
 * tasks on core.executor and block the caller until they finish, giving a fallback on failure.
 * pause() and resume() switch the mode between IMMEDIATE and BATCHED, and every later queued event
 * picks it up.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExperimentManager's event queue: turns its tracked events, participations and metrics into events of
 * the event log, and hands the log's pending events to the sync and the server's answer back to the log.
 */
class MetricsQueue {
    /**
     * Upper bound on the events that getPending returns in one read.
     */
    static final int BATCH_SIZE = 100;

    private final ApptimizeCore core;
    private final UploadQueue uploader;
    /**
     * Volatile so that each queue() call sees the latest mode set by pause or resume, whatever
     * thread it runs on.
     */
    volatile SyncMode mode = SyncMode.BATCHED;

    MetricsQueue(ApptimizeCore core) {
        this.core = core;
        this.uploader = new BatchUploader(core);
    }

    void add(SampleRecord record) {
        queue(new DataEvent(EventType2.PARTICIPATION).put("record", record.toJson()));
    }

    void updateMetrics(Set<Long> forcedIds, List<SampleRecord> records) {
        resetMetrics(-1, forcedIds, records);
    }

    void resetMetrics(int syncInterval, Set<Long> forcedIds, List<SampleRecord> records) {
        queue(new MetricsEvent().setPage(syncInterval).setIds(forcedIds).setFilters(records));
    }

    void trackEvent(String name, EventType type, Map<String, Object> data) {
        queue(new DataEvent(EventType2.EVENT).put("name", name).put("eventType", type.name())
                .put("data", new JSONObject(data)));
    }

    void trackUserEvent(String name, Map<String, Object> data) {
        queue(new DataEvent(EventType2.USER_EVENT).put("name", name).put("data", new JSONObject(data)));
    }

    void addTrackingEvents(List<AttributeSet> screen) {
        queue(new DataEvent(EventType2.TRACKING).put("screen", AttributeSet.toJsonArray(screen)));
    }

    void removeTrackingEvents(List<AttributeSet> screen) {
        queue(new DataEvent(EventType2.TRACKING_END).put("screen", AttributeSet.toJsonArray(screen)));
    }

    void queueTrackingEvents(List<AttributeSet> screen) {
        // Tracking events queued here always go out IMMEDIATE, whatever the current mode.
        uploader.queueRequest(populated(new DataEvent(EventType2.TRACKING)
                .put("screen", AttributeSet.toJsonArray(screen))), SyncMode.IMMEDIATE);
    }

    boolean hasPending() {
        // Blocks until the executor has counted the stored events; on failure or interrupt it
        // answers false.
        return call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return core.storedEventCount() > 0;
            }
        }, Boolean.FALSE);
    }

    /** The oldest events not delivered yet, at most one batch. */
    List<JSONObject> getPending() {
        return call(new Callable<List<JSONObject>>() {
            @Override
            public List<JSONObject> call() throws JSONException {
                // The in-memory queue is flushed first so that events not yet stored are included
                // in the read.
                core.eventQueue.flush();
                BatchStore store = core.storage.batchStore();
                try {
                    return store.readPending(BATCH_SIZE);
                } finally {
                    // The store is closed even when reading throws; the exception then reaches
                    // call(), which logs it and returns the empty list.
                    store.close();
                }
            }
        }, Collections.<JSONObject>emptyList());
    }

    void handleResponse(List<JSONObject> delivered, HttpURLConnection response) {
        // The list is copied so that later changes by the caller don't reach the queued batch.
        uploader.queueBatch(new ArrayList<>(delivered), response);
    }

    void stop() {
        uploader.stop();
    }

    void setUserId(String userId) {
        uploader.queueKey(userId);
    }

    /** The app went to the background: store what is queued, and store each new event at once. */
    void pause() {
        mode = SyncMode.IMMEDIATE;
        core.executor.execute(new PersisterFlushTask(core.environment, core.eventQueue));
    }

    void resume() {
        mode = SyncMode.BATCHED;
    }

    private void queue(RequestBuilder<?, ?> event) {
        uploader.queueRequest(populated(event), mode);
    }

    private RequestBuilder<?, ?> populated(RequestBuilder<?, ?> event) {
        ApptimizeCore.populateEvent(core, event);
        return event;
    }

    private <T> T call(Callable<T> task, T fallback) {
        Future<T> future = core.executor.submit(task);
        try {
            return future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which get() cleared when it threw, so the caller can
            // still see it; the fallback is returned.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // Logs the task's own exception, not the wrapper.
            Log2.errorGated(ApptimizeCore.TAG, e.toString(), e.getCause());
        }
        return fallback;
    }

    /** The metrics event: the sync interval, the forced variant ids and the enrolled variants' records. */
    static class MetricsEvent extends ListRequestBuilder<MetricsEvent> {
        MetricsEvent() {
            super(EventType2.METRICS);
        }

        @Override
        protected MetricsEvent self() {
            return this;
        }
    }
}
