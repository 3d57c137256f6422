/*
 * A LIMIT DataEvent. The setCount method stores the number under the field count.
 */
package com.apptimize;

/**
 * Recorded once when the event log is full: the number of events it holds.
 */
class LimitEvent extends DataEvent {
    LimitEvent() {
        super(EventType2.LIMIT);
    }

    void setCount(int count) {
        put("count", count);
    }
}
