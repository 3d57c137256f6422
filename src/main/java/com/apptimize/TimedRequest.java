/*
 * Builds a timed event's field map from its builder's startTime, endTime and interval, and passes
 * it with the builder to EventJson.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * An event built by a {@link TimedRequestBuilder}: a start, an end and an interval.
 */
class TimedRequest extends EventJson {
    TimedRequest(TimedRequestBuilder builder) {
        super(builder, fieldsOf(builder));
    }

    /**
     * Static because it runs before super(...) returns, when no instance method may be called.
     */
    private static Map<String, Object> fieldsOf(TimedRequestBuilder builder) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("startTime", builder.startTime);
        fields.put("endTime", builder.endTime);
        fields.put("interval", builder.interval);
        return fields;
    }
}
