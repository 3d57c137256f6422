package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the SDK's reports about itself and, once the start has attached the experiment manager,
 * tracks each one as an event.
 */
class EventReporter {
    private static final String TAG = EventReporter.class.getSimpleName();

    private volatile ExperimentManager target;

    void attach(ExperimentManager target) {
        this.target = target;
    }

    void report(EventType type, Map<String, String> data) {
        Log2.infoGated(TAG, type + " " + data);
        ExperimentManager events = target;
        if (events != null) {
            events.trackEventWithData(type.name(), type, new HashMap<String, Object>(data));
        }
    }

    void reportWithoutData(EventType type) {
        report(type, new HashMap<String, String>());
    }
}
