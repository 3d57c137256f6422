/*
 * Logs every report and, once attach has set an experiment manager, queues a task on
 * BackgroundExecutors.WORKER. That task tracks the report with the type's name as the event name.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the SDK's reports about itself and, once the start has attached the experiment manager,
 * tracks each one as an event, on the ordered background thread: a report made under another lock
 * never waits there for the experiment manager's.
 */
class EventReporter {
    private static final String TAG = EventReporter.class.getSimpleName();

    /**
     * volatile so a report made on any thread sees the manager once attach has run.
     */
    private volatile ExperimentManager target;

    void attach(ExperimentManager target) {
        this.target = target;
    }

    void report(final EventType type, Map<String, String> data) {
        Log2.infoGated(TAG, type + " " + data);
        // Read once into a local so the null check and the queued task use the same manager.
        final ExperimentManager manager = target;
        // Reports made before attach are only logged; they are never tracked later.
        if (manager != null) {
            // The data is copied before queuing, so later changes by the caller do not reach the
            // tracked event.
            final HashMap<String, Object> copy = new HashMap<String, Object>(data);
            BackgroundExecutors.WORKER.execute(new Counter() {
                @Override
                public void run() {
                    manager.trackEventWithData(type.name(), type, copy);
                }
            });
        }
    }

    void reportWithoutData(EventType type) {
        report(type, new HashMap<String, String>());
    }
}
