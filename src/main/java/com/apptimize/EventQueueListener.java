/*
 * Bridges channel events to SyncManager. On open it sends the current time in milliseconds and
 * then the variables. Each message received is passed to processCommand with the context, and
 * errors are only logged under SyncManager's tag.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * SyncManager's side of its channel: once connected it tells the dashboard the device's time and
 * variables, and it hands each command received to processCommand.
 */
class EventQueueListener {
    final SyncManager outer;

    EventQueueListener(SyncManager outer) {
        this.outer = outer;
    }

    void onOpen() {
        outer.sendCurrentTime(System.currentTimeMillis());
        outer.sendVariables();
    }

    void onMessage(JSONObject message, SdkContext context) {
        outer.processCommand(message, context);
    }

    void onError(Exception e) {
        Log2.warning(SyncManager.TAG, e.toString(), e);
    }
}
