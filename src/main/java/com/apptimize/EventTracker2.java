/*
 * Keeps tracked events in an EventStore and announces changes through a Publisher, while an
 * EventDispatcher feeds incoming events to two handlers that are given this tracker. The
 * constructor wires the dispatcher and the handlers, builds the publisher from two of this class's
 * methods, then starts the dispatcher. A write publishes the change together with a checksum of
 * the whole store, and flush publishes the checksum alone. Most methods synchronize on the
 * tracker, so store reads and writes do not interleave.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class EventTracker2 implements Lifecycle {
    private static final String[] STRINGS = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    static final String TAG = EventTracker2.class.getSimpleName();

    private EventDispatcher engine;
    EventStore store = new EventStore();
    private Publisher publisher;
    private SdkContext settings;

    public EventTracker2(Bootstrap ctx, SdkContext settings) {
        this.engine = new EventDispatcher(this, ctx, settings);
        this.settings = settings;
        this.engine.addHandler(EventDispatcher.EVENT_TOPIC, new EventStoreHandler(this));
        this.engine.addHandler(EventDispatcher.EVENT_TOPIC, new EventFlushHandler(this));

        try {
            // Each registration pairs a table string with a method of this class, found by its
            // parameter types: either (Attribute, Map) or (Attribute). If a lookup fails, the
            // error is logged and construction still goes on to start().
            this.publisher = new MethodRegistry(this)
              .register(STRINGS[1], MethodLookup.find(EventTracker2.class, "", Attribute.class, Map.class))
              .register(STRINGS[0], MethodLookup.find(EventTracker2.class, "", Attribute.class))
              .build(settings.getConfig());
        } catch (NoSuchMethodException e) {
            Log2.errorGated(TAG, STRINGS[2], e);
        }
        // Starting last means the dispatcher runs only after both handlers are registered.
        start();
    }

    @Override
    public synchronized void start() {
        engine.start();
    }

    @Override
    public void stop() {
        settings.getConfig().requireServiceInstalled();
        engine.stop();
    }

    @Override
    public synchronized void flush() {
        settings.getConfig().requireServiceInstalled();
        // Unlike storeEvent and deleteEvent, flush sends no payload, only the checksum of the
        // current store.
        publisher.publish(checksum());
    }

    @Override
    public long checksum() {
        // Hashes the full store on every call, so its cost grows with the number of events. It is
        // not synchronized itself, but the writers call it while holding the lock.
        return DataUtils.mapChecksum(store.getAll());
    }

    protected synchronized boolean storeEvent(Attribute eventType, Map<String, Object> data) {
        // The caller's map is copied, so the store and the published payload get this copy rather
        // than the caller's own map.
        Map<String, Object> values = new HashMap<String, Object>(data);
        boolean changed = store.add(eventType, values);
        // Nothing is published when the store reports no change, and the caller receives that same
        // false.
        if (changed) {
            publisher.publish(STRINGS[3], checksum(), new Object[]{eventType, values});
        }
        return changed;
    }

    protected synchronized void deleteEvent(Attribute payload) {
        store.remove(payload);
        // Publishes after every removal call, without checking whether anything was removed.
        publisher.publish(STRINGS[4], checksum(), new Object[]{payload});
    }

    protected synchronized Map<String, Object> getPendingEvents() {
        return store.getByAttribute(Attribute.PENDING);
    }

    protected synchronized Map<String, Object> getSentEvents() {
        return store.getByAttribute(Attribute.SENT);
    }

    protected synchronized Map<String, Object> getAllEvents() {
        return store.getAll();
    }

    protected synchronized Map<String, Object> getEventsFor(AttributeScope payload) {
        return store.getFor(payload);
    }

    /**
     * getPendingEvents and getSentEvents are this same lookup with Attribute.PENDING and
     * Attribute.SENT.
     */
    protected synchronized Map<String, Object> getEventsOfType(Attribute type) {
        return store.getByAttribute(type);
    }

    protected synchronized Object getEventProperty(Attribute type, String property) {
        return store.getValue(type, property);
    }

    // Each character is XORed with a mask that cycles every five positions.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 36;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 48;
                    break;
                case 3:
                    mask = 86;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
