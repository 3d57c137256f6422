/*
 * Gives each analytics event a sequence number, a name and a timestamp, and puts it on the core's
 * event queue. After each upload it writes the batch and the queued events to persistent storage.
 * The public queue methods hand their work to core.executor, so the counters and keys here are
 * mostly changed by tasks on that executor. loadState, posted at construction when settings are
 * enabled, restores those counters from the state store. A stored-event cap of 1000 can refuse
 * events, and a refused key change is retried after the next upload. beginSync and endSync block
 * the executor between the two calls.
 */
package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class BatchUploader implements UploadQueue {
    /**
     * Eight table entries; buildRequest uses entry 7 as the response header name and entry 5 as
     * its date pattern, and the rest are log messages.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[8];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        strings = decoded;
    }

    private final UploadQueue selfRef;
    final ApptimizeCore core;
    /**
     * Parameters of the last request seen, or restored from state; each new request is compared
     * with it.
     */
    private Map<String, Object> attributes;

    /**
     * Time stamped on the latest event, except that sendGap moves it back before a backfill event.
     */
    private long lastTimestamp;
    /**
     * Sequence of the last dispatched event; dispatch gives the next event this value plus one.
     */
    private long sequence;
    /**
     * Stored plus queued events, compared against the cap in hasCapacity and recounted after each
     * upload.
     */
    private int eventCount;
    /**
     * Set once the cap is hit, so that only one LimitEvent is sent until an upload leaves storage
     * empty.
     */
    private boolean limitReached;

    /**
     * Key stamped as the name of each dispatched event.
     */
    private String lastKey;
    /**
     * Most recently requested key; it differs from lastKey while a key change is waiting for room.
     */
    private String pendingKey;

    /**
     * Latch of an open beginSync/endSync window, or null when there is none.
     */
    private AtomicReference<CountDownLatch> latchRef;
    private volatile boolean stopped;
    private Handler handler;

    BatchUploader(ApptimizeCore core) {
        this.core = core;
        this.selfRef = this;
        this.stopped = false;
        this.lastTimestamp = 0L;
        this.sequence = 0L;
        this.eventCount = 0;
        this.limitReached = false;
        this.lastKey = null;
        this.pendingKey = this.lastKey;
        this.latchRef = new AtomicReference<>(null);
        // Posts loadState to the executor, so restored values arrive after the constructor
        // returns.
        this.startIfEnabled();
        this.handler = null;
    }

    // XOR decoding of the obfuscated string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public synchronized void stop() {
        this.stopped = true;
        this.core.eventQueue.close();
    }

    @Override
    public synchronized boolean isStopped() {
        return this.stopped;
    }

    @Override
    public void beginSync() {
        final CountDownLatch oldLatch = new CountDownLatch(1);
        // Only the caller that installs the latch posts a blocking task; a second beginSync before
        // endSync does nothing.
        if(this.latchRef.compareAndSet(null, oldLatch)) {
            // Holds the executor until endSync() releases the latch
            this.core.executor.execute(new Runnable() {
                @Override
                public void run() {
                    ensureHandler();
                    try {
                        // An interrupt ends the wait early and frees the executor without endSync.
                        oldLatch.await();
                    } catch (InterruptedException e) {
                    }
                }
            });
        }

    }

    @Override
    public void endSync() {
        // Clearing the slot lets a later beginSync open a new window; a repeated endSync finds
        // null and does nothing.
        CountDownLatch oldLatch = this.latchRef.getAndSet(null);
        if(oldLatch != null) {
            oldLatch.countDown();
        }

    }

    @Override
    public void queueKey(final String key) {
        this.core.executor.execute(new Runnable() {
            @Override
            public void run() {
                changeKeyImpl(key);
            }
        });
    }

    @Override
    public void queueRequest(final RequestBuilder<?, ?> request, final SyncMode mode) {
        this.core.executor.execute(new Runnable() {
            @Override
            public void run() {
                queueRequestImpl(request, mode);
            }
        });
    }

    @Override
    public void queueBatch(final List<JSONObject> events, final HttpURLConnection connection) {
        this.core.executor.execute(new Runnable() {
            @Override
            public void run() {
                uploadBatch(events, connection);
            }
        });
    }

    private void startIfEnabled() {
        if (this.core.environment.getSettings().isEnabled()) {
            this.core.executor.execute(new Runnable() {
                @Override
                public void run() {
                    loadState();
                }
            });
        }

    }

    void loadState() {
        // Allows disk writes on this thread for the read; the outer finally restores the old
        // policy on every path.
        StrictMode.ThreadPolicy originalThreadPolicy = StrictMode.allowThreadDiskWrites();

        try {
            StateStore stateStore = this.core.storage.stateStore();

            try {
                JSONObject storedState = stateStore.readState();
                int storedEventCount = stateStore.readEventCount();
                stateStore.markSuccessful();
                // With no stored state, the fields keep their constructor defaults.
                if (storedState != null) {
                    this.sequence = EventJson.getSequence(storedState);
                    this.lastTimestamp = EventJson.getTimestamp(storedState);
                    this.attributes = Collections.unmodifiableMap(new HashMap<>(EventJson.getAttributes(storedState)));
                    this.eventCount = storedEventCount;
                    // Both keys start equal, so the restored key does not produce a key-change
                    // event.
                    this.lastKey = this.pendingKey = EventJson.getKey(storedState);
                    return;
                }
            } catch (JSONException e) {
                Log2.errorGated(ApptimizeCore.TAG, BatchUploader.strings[2], e);
                return;
            } finally {
                stateStore.close();
            }

        } finally {
            StrictMode.setThreadPolicy(originalThreadPolicy);
        }
    }

    private void changeKeyImpl(String newKey) {
        if(!this.stopped) {
            // Recorded before the capacity check so that uploadBatch can retry a change refused
            // for lack of room.
            this.pendingKey = newKey;
            // A change sends two events, so it needs two free slots.
            if(!IdentityProvider.equal(this.lastKey, newKey) && this.hasCapacity(2)) {
                KeyChangeEvent event = new KeyChangeEvent();
                event.setKey(newKey);
                ApptimizeCore.populateEvent(this.core, event);
                // dispatch names this event with the old lastKey, because lastKey changes only
                // afterwards.
                this.dispatch(event);
                String oldKey = this.lastKey;
                this.lastKey = newKey;
                KeyLogEvent keyLogEvent = new KeyLogEvent();
                keyLogEvent.setPreviousKey(oldKey);
                ApptimizeCore.populateEvent(this.core, keyLogEvent);
                // Named with the new key and carrying the old key as its previous key.
                this.dispatch(keyLogEvent);
            }
        }
    }

    void queueRequestImpl(RequestBuilder<?, ?> request, SyncMode mode) {
        this.core.checkThread();
        if(!this.stopped) {
            // Runs before the capacity check, so a dropped request still updates the stored
            // attributes.
            this.recordAttributes(request);
            // Two slots: one for a possible backfill event and one for the request itself.
            if(this.hasCapacity(2)) {
                this.backfillWindow(request);
                this.dispatch(request);
                if (mode == SyncMode.IMMEDIATE) {
                    this.core.eventQueue.flush();
                }
                try {
                    // The listener receives a fresh build, after dispatch has set the name,
                    // sequence and time.
                    this.core.listener.onEvent(request.build().toJson());
                } catch (JSONException e) {
                    Log2.warning(ApptimizeCore.TAG, BatchUploader.strings[0], e);
                }

            }
        }
    }

    private void dispatch(RequestBuilder<?, ?> syncEvent) {
        syncEvent.setName(this.lastKey);
        syncEvent.setSequence(this.sequence + 1L);
        ++this.sequence;
        this.stampTimestamp(syncEvent);
        // The built event is queued and counted even if later calls fail; e.g. sequence 41 gives
        // this event 42.
        this.core.eventQueue.add(syncEvent.build());
        ++this.eventCount;
    }

    private void recordAttributes(RequestBuilder<?, ?> event) {
        this.core.checkThread();
        Map attributes = event.getParams();
        // No warning is logged for the first request (attributes still null) or for ATTRIBUTES
        // events; the new map replaces the old one in every case.
        if (this.attributes != null && !MapUtils.equalMaps(attributes, this.attributes) && event.getOwner() != EventType2.ATTRIBUTES) {
            Log2.errorLocal(ApptimizeCore.TAG, BatchUploader.strings[1]);
        }

        this.attributes = attributes;
    }

    // Stored events are capped at 1000; the first overflow records a single limit event
    private boolean hasCapacity(int wanted) {
        // E.g. eventCount 999 and wanted 2 gives 1001, above 1000: a LimitEvent with count 999 is
        // dispatched, the flag is set and false is returned, and later calls return false at once.
        if(!this.limitReached && this.eventCount + wanted <= 1000) {
            return true;
        } else if(this.limitReached) {
            return false;
        } else {
            LimitEvent e = new LimitEvent();
            ApptimizeCore.populateEvent(this.core, e);
            e.setCount(this.eventCount);
            this.dispatch(e);
            this.limitReached = true;
            return false;
        }
    }

    private void backfillWindow(RequestBuilder<?, ?> event) {
        long start = event.getStart();
        // E.g. lastTimestamp 100000 and start 40000 lies 60000 back, so a gap event goes out
        // first.
        if(start <= this.lastTimestamp - 60000L) {
            this.sendGap(start, event.getEnd());
        }

    }

    // Keeps event timestamps strictly increasing
    private void stampTimestamp(RequestBuilder<?, ?> syncEvent) {
        // E.g. with lastTimestamp 500, start 700 stamps 700 and start 450 stamps 501; when
        // Apptimize.w is true, even a later start falls through and gets start+1.
        long start = syncEvent.getStart();
        if (start > this.lastTimestamp) {
            syncEvent.setTime(start);
            this.lastTimestamp = start;
            if(!Apptimize.w) {
                return;
            }
        }

        syncEvent.setTime(this.lastTimestamp + 1L);
        ++this.lastTimestamp;
    }

    private void sendGap(long start, long end) {
        if(!this.stopped) {
            BackfillRequest e = new BackfillRequest();
            ApptimizeCore.populateBackfill(this.core, e);
            e.setStart(start);
            e.setEnd(end);
            e.setSession(this.core.session);
            // Tracing the example above: the gap runs from 100001 to 40000 and lastTimestamp drops
            // to 39999, so the backfill is stamped 40000 and the following request 40001.
            long oldGapStart = this.lastTimestamp + 1L;
            this.lastTimestamp = start - 1L;
            e.setGapStart(oldGapStart).setGapEnd(start);
            this.dispatch(e);
        }
    }

    public void uploadBatch(List<JSONObject> events, HttpURLConnection con) {
        boolean legacy = Apptimize.w;
        this.core.checkThread();
        // An empty batch returns before any storage, counter or flag is touched.
        if(events.size() == 0) {
            return;
        }

        // Saved so that a failed write can put the flag back.
        boolean originalLimitReached = this.limitReached;
        StrictMode.ThreadPolicy originalThreadPolicy = StrictMode.allowThreadDiskWrites();

        try {
            boolean ok = false;
            BatchStore batchStore = this.core.storage.batchStore();

            // Holds the eventQueue monitor while the queue is counted, written to storage and
            // cleared.
            synchronized(this.core.eventQueue) {
                try {
                    batchStore.write(events);
                    this.eventCount = batchStore.count() + this.core.eventQueue.size();
                    // Storage and queue both empty, so the cap is lifted and a new LimitEvent
                    // becomes possible.
                    if(this.eventCount == 0) {
                        this.limitReached = false;
                    }

                    if(this.hasCapacity(1)) {
                        this.dispatch(this.buildRequest(events, con));
                    }

                    // Retries a key change that was refused earlier for lack of room.
                    if(!IdentityProvider.equal(this.pendingKey, this.lastKey)) {
                        this.changeKeyImpl(this.pendingKey);
                    }

                    // The queue is cleared only after a successful write, so a failure leaves its
                    // events queued.
                    this.core.eventQueue.writeTo(batchStore);
                    batchStore.markSuccessful();
                    ok = true;
                } finally {
                    batchStore.close();
                    if(ok) {
                        this.core.eventQueue.clear();
                        if(legacy) {
                            this.limitReached = originalLimitReached;
                        }
                    } else {
                        this.limitReached = originalLimitReached;
                    }

                    // Recounted on success and on failure alike.
                    this.eventCount = this.core.storedEventCount();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(originalThreadPolicy);
        }
    }

    private RequestBuilder<?, ?> buildRequest(List<JSONObject> events, HttpURLConnection con) {
        this.core.checkThread();
        // A sequence stays -1 when the batch's JSON cannot be read.
        long firstSequence = -1L;
        long lastSequence = -1L;

        try {
            firstSequence = EventJson.getSequence(events.get(0));
            lastSequence = EventJson.getSequence(events.get(events.size() - 1));
        } catch (JSONException e) {
            Log2.errorGated(ApptimizeCore.TAG, BatchUploader.strings[4], e);
        }

        // Stays -1 when the header is missing or fails to parse; otherwise it holds epoch
        // milliseconds.
        long uploadTimestamp = -1L;

        String header = con.getHeaderField(BatchUploader.strings[7]);
        if(header != null) {
            try {
                uploadTimestamp = (new SimpleDateFormat(BatchUploader.strings[5])).parse(header).getTime();
            } catch (ParseException e) {
                Log2.error(ApptimizeCore.TAG, BatchUploader.strings[3] + header, e);
                if(Apptimize.w) {
                    Log2.info(ApptimizeCore.TAG, BatchUploader.strings[6]);
                }
            }
        } else {
            Log2.info(ApptimizeCore.TAG, BatchUploader.strings[6]);
        }

        ResponseInfo response = new ResponseInfo();
        ApptimizeCore.populateEvent(this.core, response);
        return response.setServerTime(uploadTimestamp).setFirstSequence(firstSequence).setLastSequence(lastSequence);
    }

    // Waits until the looper thread has handled everything posted before
    void ensureHandler() {
        // Does nothing unless useLooperThread is set; the handler is created on first use and then
        // reused.
        if(ApptimizeCore.useLooperThread) {
            if(this.handler == null) {
                this.handler = new Handler(LooperThread.create().getLooper());
            }

            final CountDownLatch latch = new CountDownLatch(1);
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });

            try {
                // An interrupt ends the wait before the looper has caught up.
                latch.await();
            } catch (InterruptedException e) {
            }

        }
    }
}
