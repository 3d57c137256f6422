/*
 * Talks to the SDK's servers over HttpURLConnection, with 15-second connect and read timeouts.
 * Config downloads run as FetchTask jobs on BackgroundExecutors. Each successful body is
 * checksummed, handed to the kill switch, parsed into an Experiment, stored in the SdkContext's
 * experiment store and recorded with ExperimentManager, and its ETag then rides on every later
 * request. attach must run before configs are applied: until a manager is set, parsed configs are
 * returned but neither stored nor recorded, and no ETag is kept. Servers named by a fetched config
 * join the list through applyFetch.
 */
package com.apptimize;

import android.net.Uri;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's HTTP client for its server: downloads the config (with its ETag and checksum) and hands it
 * to ExperimentManager and its device sets to the kill switch (EventSink), posts the sync, and asks the
 * developer-device check. The server base URLs come from the SDK's settings, and from the configs it
 * downloads.
 */
class ConfigFetcher implements ResultListener {
    static final String TAG = ConfigFetcher.class.getSimpleName();
    private static final int TIMEOUT_MS = 15000;

    /**
     * Copy-on-write, so download and checkDevice can read it while applyFetch adds to it from
     * another thread. It starts as a copy of the list passed to the constructor.
     */
    final List<String> servers;
    final Handler callbacks = new Handler(LooperThread.create().getLooper());
    private final SdkContext sdk;
    private final String appKey;
    private final EventSink killSwitch;
    /**
     * Volatile because attach and readConfig may run on different threads from the requests that
     * read it.
     */
    private volatile ExperimentManager manager;
    /**
     * ETag of the last config that was stored; open sends it as If-None-Match.
     */
    private volatile String etag;

    ConfigFetcher(SdkContext sdk, String appKey, List<String> servers, EventSink killSwitch) {
        this.sdk = sdk;
        this.appKey = appKey;
        this.killSwitch = killSwitch;
        this.servers = new CopyOnWriteArrayList<>(servers);
    }

    void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    /** Fetches the config from each URL at once; done runs once all have answered (failures count under CONTINUE). */
    void download(List<String> urls, Counter done, FailurePolicy policy) {
        // Copies the list so the shared counter matches the tasks started even if the caller's
        // list changes. With an empty list no task starts, so nothing here ever runs done.
        List<String> targets = new ArrayList<>(urls);
        AtomicInteger remaining = new AtomicInteger(targets.size());
        for (String server : targets) {
            // Every task gets its own URL, with the app key percent-encoded, and all tasks share
            // the one remaining counter and done.
            BackgroundExecutors.executor.execute(new FetchTask(this, server + "/config?appKey=" + Uri.encode(appKey), remaining, done, policy));
        }
    }

    /**
     * Calls onFetched with a fresh set of the servers the config names. Calls onFailed when the
     * status is not 200, when the body cannot be read or parsed, or when the connection throws; a
     * 304 answer counts as failed here.
     */
    void fetch(String url, FetchListener listener) {
        try {
            HttpURLConnection connection = open(url);
            Experiment experiment = readConfig(connection, url);
            if (experiment == null) {
                listener.onFailed(url);
                return;
            }
            listener.onFetched(url, new HashSet<>(experiment.getServers()));
        } catch (IOException | JSONException e) {
            Log2.warning(TAG, url, e);
            listener.onFailed(url);
        }
    }

    /**
     * Adds only servers not yet listed, so refetching the same config leaves the list unchanged;
     * first-seen order is kept.
     */
    void applyFetch(String url, Set<String> configServers) {
        for (String server : configServers) {
            if (!servers.contains(server)) {
                servers.add(server);
            }
        }
    }

    /** Posts the sync body to a server; the config that answers goes to ExperimentManager. Null when it failed. */
    HttpURLConnection sync(String server, JSONObject body) {
        String url = server + "/sync?appKey=" + Uri.encode(appKey);
        try {
            HttpURLConnection connection = open(url);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            try {
                // The body is sent as UTF-8 bytes, and the stream is closed in finally before the
                // response is read.
                out.write(body.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // The config in the answer is applied inside readConfig; a non-200 answer applies
            // nothing, and the return value is not needed.
            readConfig(connection, url);
            // Any status below 400 counts as success, so a 304 returns the connection even though
            // no config was applied.
            return connection.getResponseCode() < 400 ? connection : null;
        } catch (IOException | JSONException e) {
            Log2.warning(TAG, url, e);
            return null;
        }
    }

    @Override
    public void checkDevice(String appKey, String deviceId, RequestCallback<JSONObject> callback) {
        // With no server known there is nowhere to ask, so the callback is cancelled rather than
        // failed.
        if (servers.isEmpty()) {
            callback.onCancelled();
            return;
        }
        try {
            // Only the first listed server is asked; the app key and device id are
            // percent-encoded.
            HttpURLConnection connection = open(servers.get(0) + "/check?appKey=" + Uri.encode(appKey) + "&deviceId=" + Uri.encode(deviceId));
            // A status of 400 or above goes to onError, while network or JSON failures go to
            // onFailure, so callers can tell a refusal from a broken exchange.
            if (connection.getResponseCode() >= 400) {
                callback.onError();
                return;
            }
            callback.onResponse(new JSONObject(readText(connection.getInputStream())), connection);
        } catch (IOException | JSONException e) {
            Log2.warning(TAG, e.toString(), e);
            callback.onFailure();
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // The stored ETag lets the server answer 304 when the config is unchanged; readConfig then
        // returns null.
        if (etag != null) {
            connection.setRequestProperty("If-None-Match", etag);
        }
        return connection;
    }

    private Experiment readConfig(HttpURLConnection connection, String url) throws IOException {
        // Only a 200 answer carries a body to parse; 304 and error statuses return null before any
        // stream is opened.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        StreamParser<Experiment> parser = new StreamParser<Experiment>(this) {
            @Override
            public Experiment parse(InputStream in) {
                byte[] bytes;
                try {
                    bytes = readBytes(in);
                } catch (IOException e) {
                    Log2.warning(TAG, url, e);
                    return null;
                }
                // CRC32 runs over the raw bytes before decoding, and the result is kept as
                // lowercase hex without leading zeros, e.g. 0x00ab becomes "ab".
                CRC32 crc = new CRC32();
                crc.update(bytes);
                checksum = Long.toHexString(crc.getValue());
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // The kill switch sees the raw JSON before Experiment parsing, so its device sets
                // are applied even if fromJson then throws.
                killSwitch.applyRemote(json);
                Experiment experiment = Experiment.fromJson(json, sdk);
                version = String.valueOf(experiment.getVersion());
                return experiment;
            }
        };
        parser.url = url;
        // Set before parse runs; the ETag header may be null when the server sends none.
        parser.etag = connection.getHeaderField("ETag");
        Experiment experiment;
        try {
            experiment = parser.parse(connection.getInputStream());
        } catch (Exception e) {
            Log2.warning(TAG, url, e);
            return null;
        }
        // Reads the volatile manager once, so a concurrent attach cannot change it between the
        // check and the call.
        ExperimentManager target = manager;
        if (experiment != null && target != null) {
            // The ETag is kept only alongside a config actually stored, so If-None-Match always
            // names a config the store holds.
            etag = parser.etag;
            sdk.getExperimentStore().setExperiments(experiment);
            target.recordEventWithoutFlag(experiment, parser.etag, parser.checksum);
        }
        return experiment;
    }

    static String readText(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            // read returns -1 at end of stream; it returns 0 only for a zero-length buffer, which
            // this 8192-byte buffer is not.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closes the stream even when reading fails, so callers must not reuse it.
            in.close();
        }
        return out.toByteArray();
    }
}
