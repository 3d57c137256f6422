/*
 * Builds the event's fields from the builder before the EventJson constructor runs. Page is always
 * set, while ids and records are set only when the builder has them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * An event built by a {@link ListRequestBuilder}: a number, a set of ids and a list of records.
 */
class ListRequest extends EventJson {
    ListRequest(ListRequestBuilder builder) {
        super(builder, fieldsOf(builder));
    }

    private static Map<String, Object> fieldsOf(ListRequestBuilder builder) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("page", builder.page);
        Set ids = builder.ids;
        // A null ids set or filters list leaves its key out, rather than writing an empty array.
        if (ids != null) {
            fields.put("ids", new JSONArray(ids));
        }
        List<SampleRecord> records = builder.filters;
        if (records != null) {
            List<Object> json = new ArrayList<>();
            for (SampleRecord record : records) {
                // Each record converts through its own toJson, so the array holds objects in the
                // list's order.
                json.add(record.toJson());
            }
            fields.put("records", new JSONArray(json));
        }
        return fields;
    }
}
