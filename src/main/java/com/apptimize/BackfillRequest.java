/*
 * Builds a backfill event whose session and gap bounds are stored as named fields.
 */
package com.apptimize;

/**
 * Marks a gap in the event log's time line: an event arrived long after the log's clock had moved past it.
 */
class BackfillRequest extends DataEvent {
    BackfillRequest() {
        super(EventType2.BACKFILL);
    }

    void setSession(String session) {
        put("session", session);
    }

    BackfillRequest setGapStart(long time) {
        // The gap setters return this so they can be chained; setSession does not.
        put("gapStart", time);
        return this;
    }

    BackfillRequest setGapEnd(long time) {
        put("gapEnd", time);
        return this;
    }
}
