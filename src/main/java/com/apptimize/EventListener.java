/*
 * One callback per logged event, given the event as a JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Sees each event that enters the event log.
 */
interface EventListener {
    void onEvent(JSONObject event);
}
