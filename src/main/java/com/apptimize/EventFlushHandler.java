/*
 * Reuses EventStoreHandler's copy-in and copy-out logic under the key uploads, limited to PENDING
 * and SENT. Those are the two kinds the parent leaves out, so the two handlers together cover
 * every attribute kind.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.Set;

/**
 * Keeps EventTracker2's upload bookkeeping (the PENDING and SENT kinds) on storage.
 */
class EventFlushHandler extends EventStoreHandler {
    EventFlushHandler(EventTracker2 tracker) {
        super(tracker);
    }

    @Override
    public String getKey() {
        return "uploads";
    }

    @Override
    Set<Attribute> kinds() {
        return EnumSet.of(Attribute.PENDING, Attribute.SENT);
    }
}
