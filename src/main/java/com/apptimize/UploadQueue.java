/*
 * The event log's contract: stop and isStopped end it, beginSync and endSync bracket a sync,
 * queueKey and queueRequest add entries, and queueBatch reports uploaded events with their
 * connection.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * The event log as its users see it: events and user-key changes go in, uploaded batches are reported back.
 */
interface UploadQueue {
    void stop();

    boolean isStopped();

    void beginSync();

    void endSync();

    void queueKey(String key);

    void queueRequest(RequestBuilder<?, ?> request, SyncMode mode);

    void queueBatch(List<JSONObject> events, HttpURLConnection connection);
}
