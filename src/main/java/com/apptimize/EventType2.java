/*
 * Plain constants with no fields or methods, telling the kinds of entry in the event log apart.
 */
package com.apptimize;

/**
 * The kinds of event in the event log.
 */
enum EventType2 {
    EVENT, USER_EVENT, PARTICIPATION, METRICS, TRACKING, TRACKING_END, ATTRIBUTES, KEY_CHANGE, KEY_LOG, LIMIT, BACKFILL, RESPONSE
}
