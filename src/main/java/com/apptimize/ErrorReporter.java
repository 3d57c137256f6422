/*
 * Turns an ErrorCode and an optional detail into a flat string map, sent as one ERROR event
 * through EventReporter.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the SDK's problems and diagnostics as ERROR events: the code, and the detail (a map's
 * entries, an exception's stack trace, or any other object's text).
 */
class ErrorReporter {
    static final String CODE = "code";
    static final String TAG = "tag";
    static final String MESSAGE = "message";
    static final String DETAIL = "detail";

    private final EventReporter events;

    ErrorReporter(EventReporter events) {
        this.events = events;
    }

    void report(ErrorCode code) {
        // With no detail, the event carries only the code.
        report(code, null);
    }

    /** A failed step of the SDK's own, told by its tag and message. */
    void report(String tag, String message, String detail) {
        Map<String, String> data = new HashMap<String, String>();
        data.put(TAG, tag);
        data.put(MESSAGE, message);
        data.put(DETAIL, detail);
        report(ErrorCode.UNEXPECTED, data);
    }

    void report(ErrorCode code, Object detail) {
        Map<String, String> data = new HashMap<String, String>();
        if (detail instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) detail).entrySet()) {
                // Map keys and values are turned into text with String.valueOf, so nulls become
                // "null".
                data.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        } else if (detail instanceof Throwable) {
            data.put(DETAIL, Log2.stackTraceString((Throwable) detail));
        } else if (detail != null) {
            data.put(DETAIL, detail.toString());
        }
        // Put last, so a "code" key in a detail map is overwritten: {code=x, n=3} reported as
        // NOTICE sends {code=NOTICE, n=3}.
        data.put(CODE, code.name());
        events.report(EventType.ERROR, data);
    }
}
