/*
 * A map payload for a stall report that holds the stalled thread's label and the stack dump text
 * under fixed keys. It also keeps the PollThread that made it as a field outside the map.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * The payload of the watchdog's STALL_REPORT: which thread stalled, and the threads' stacks.
 */
class EventDispatch extends HashMap<String, Object> {
    static final String LABEL = "label";
    static final String STACKS = "stacks";

    final PollThread owner;

    EventDispatch(PollThread owner, String label, String stacks) {
        this.owner = owner;
        put(LABEL, label);
        put(STACKS, stacks);
    }
}
