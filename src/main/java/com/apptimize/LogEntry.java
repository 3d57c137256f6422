/*
 * Lets an object render itself as JSON for the debug log.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * An item that the debug log file writes as JSON (see {@link LogWriter#logList}).
 */
interface LogEntry {
    JSONObject toJson();
}
