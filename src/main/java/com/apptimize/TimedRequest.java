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

    private static Map<String, Object> fieldsOf(TimedRequestBuilder builder) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("startTime", TimedRequestBuilder._access$2000(builder));
        fields.put("endTime", TimedRequestBuilder._access$2100(builder));
        fields.put("interval", TimedRequestBuilder._access$2200(builder));
        return fields;
    }
}
