/*
 * Buffers events as JSON in memory. flush() copies them under the lock, writes them to a
 * BatchStore outside it, and removes them from the buffer only after the write succeeds.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event log's events that are not stored yet; flush() writes them to the log's database.
 */
class Persister {
    private final EventDatabase storage;
    private final List<JSONObject> events = new ArrayList<>();

    Persister(EventDatabase storage) {
        this.storage = storage;
    }

    synchronized void add(EventJson event) {
        try {
            // The event is serialized when it is added, so later changes to it are not stored; an
            // event that fails to serialize is logged and dropped.
            events.add(event.toJson());
        } catch (JSONException e) {
            Log2.errorGated(ApptimizeCore.TAG, event.getClass().getSimpleName(), e);
        }
    }

    synchronized int size() {
        return events.size();
    }

    synchronized void writeTo(BatchStore store) throws JSONException {
        // The caller owns the store: it is neither marked successful nor closed here.
        for (JSONObject event : events) {
            store.add(event);
        }
    }

    synchronized void clear() {
        events.clear();
    }

    void flush() {
        List<JSONObject> pending;
        synchronized (this) {
            if (events.isEmpty()) {
                return;
            }
            pending = new ArrayList<>(events);
        }
        // Written without this queue's lock: BatchUploader.uploadBatch takes the store and the lock in both orders.
        BatchStore store = storage.batchStore();
        try {
            for (JSONObject event : pending) {
                store.add(event);
            }
            store.markSuccessful();
        } catch (JSONException e) {
            Log2.errorGated(ApptimizeCore.TAG, e.toString(), e);
            // On failure, the events stay buffered for the next flush.
            return;
        } finally {
            store.close();
        }
        synchronized (this) {
            // Only the events that were written are removed; ones added during the write remain.
            events.removeAll(pending);
        }
    }

    void close() {
        flush();
    }
}
