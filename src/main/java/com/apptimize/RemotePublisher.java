/*
 * send passes a call to the manager's timed-event recording with a checksum of 0. It is skipped
 * while this thread is replaying, so a replayed call is not sent again.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Sends a call of a target's registered method to the service process, which replays it in every
 * process (a broadcast, also replayed to processes that register later).
 */
class RemotePublisher extends Publisher {
    RemotePublisher(Object target, ApptimizeManager manager, String name, Map<String, Method> methods) {
        super(target, manager, name, methods);
    }

    void send(String method, Object... args) {
        if (!isReplaying()) {
            manager.recordTimedEvent(name, method, 0, args);
        }
    }
}
