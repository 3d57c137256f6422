/*
 * Ties a component's Setting handlers to keys in a Bootstrap's data so their values outlive a run.
 * addHandler registers each handler under a key built from the owner's class name, a topic and the
 * handler's key. start copies each stored value that exists into its handler, and stop collects
 * every handler's value into one map for a single putAll. shutdown saves one last time and then
 * makes every later stop a no-op.
 */
package com.apptimize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a store's state on a Bootstrap through its Setting handlers: start() restores every
 * handler, stop() saves them all.
 */
public class EventDispatcher {
    static final String START = "start";
    static final String CHANGE = "change";
    static final String EVENT_TOPIC = "event";
    static final String LOADED = "loaded";

    private static final String TAG = EventDispatcher.class.getSimpleName();
    /**
     * This is the target's simple class name only, so two instances of one class share the same
     * keys.
     */
    private final String owner;
    private final Bootstrap storage;
    private final SdkContext context;
    /**
     * keys and handlers are parallel lists: the key at index i belongs to the handler at index i.
     */
    private final List<String> keys = new ArrayList<String>();
    private final List<Setting<Object>> handlers = new ArrayList<Setting<Object>>();
    private boolean closed = false;

    public EventDispatcher(Lifecycle target, Bootstrap storage, SdkContext context) {
        this.owner = target.getClass().getSimpleName();
        this.storage = storage;
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    public synchronized void addHandler(String topic, Setting<?> handler) {
        // For example, owner Foo, topic event and handler key uploads give Foo/event/uploads.
        keys.add(owner + '/' + topic + '/' + handler.getKey());
        handlers.add((Setting<Object>) handler);
    }

    public synchronized void start() {
        Map<String, Object> data = storage.getData();
        for (int i = 0; i < handlers.size(); i++) {
            // A handler with no stored entry keeps its current value. A key stored with a null
            // value still passes the containsKey check, so null is handed to the handler.
            if (data.containsKey(keys.get(i))) {
                handlers.get(i).setValue(data.get(keys.get(i)));
            }
        }
    }

    public synchronized void stop() {
        // After shutdown has set closed, nothing more is written.
        if (closed) {
            return;
        }
        Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < handlers.size(); i++) {
            values.put(keys.get(i), handlers.get(i).getValue());
        }
        try {
            // All handlers are written in one call. If it fails, the error is logged and reported,
            // and the values are not retried.
            storage.putAll(values);
        } catch (IOException e) {
            Log2.error(TAG, owner, e);
            context.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
        }
    }

    public synchronized void shutdown() {
        stop();
        closed = true;
    }
}
