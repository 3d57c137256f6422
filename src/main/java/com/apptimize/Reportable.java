/*
 * The two JSON arrays split a node's conditions by whether they match the same source; getResultId
 * gives the key they are reported under.
 */
package com.apptimize;

import org.json.JSONArray;

/**
 * A tree node whose condition state is reported to the dashboard under its id.
 */
public interface Reportable {
    Long getResultId();

    /** The node's conditions that match the source, each with its resolved value. */
    JSONArray getPayload(ConfigSnapshot2 source);

    /** The node's conditions that do not match the source, each with its resolved value. */
    JSONArray describe(ConfigSnapshot2 source);
}
