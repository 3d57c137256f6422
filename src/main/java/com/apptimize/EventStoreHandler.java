/*
 * A Setting whose value is a snapshot of the tracker's store, one map per kind that kinds() names.
 * getValue copies those sections out and setValue writes them back, both while holding the
 * tracker's monitor. That keeps them from interleaving with other code synchronized on the
 * tracker. EventFlushHandler reuses all of this with its own key and kinds.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps EventTracker2's attribute values on storage, all kinds but the upload bookkeeping.
 */
class EventStoreHandler extends Setting<HashMap<Attribute, HashMap<String, Object>>> {
    private final EventTracker2 tracker;

    EventStoreHandler(EventTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getKey() {
        return "attributes";
    }

    Set<Attribute> kinds() {
        return EnumSet.complementOf(EnumSet.of(Attribute.PENDING, Attribute.SENT));
    }

    @Override
    public HashMap<Attribute, HashMap<String, Object>> getValue() {
        // Every kind in kinds() gets an entry, which is empty when the store has nothing for that
        // kind.
        HashMap<Attribute, HashMap<String, Object>> value = new HashMap<Attribute, HashMap<String, Object>>();
        synchronized (tracker) {
            for (Attribute type : kinds()) {
                value.put(type, new HashMap<String, Object>(tracker.store.getByAttribute(type)));
            }
        }
        return value;
    }

    @Override
    public void setValue(HashMap<Attribute, HashMap<String, Object>> value) {
        synchronized (tracker) {
            for (Map.Entry<Attribute, HashMap<String, Object>> entry : value.entrySet()) {
                // remove comes first so add replaces the whole section instead of merging into it.
                // Kinds missing from the value are left as they are, and any kind present in the
                // value is written, even one outside kinds().
                tracker.store.remove(entry.getKey());
                tracker.store.add(entry.getKey(), entry.getValue());
            }
        }
    }
}
