/*
 * Enumerates the tracked event kinds. getV3Prefix lowercases the constant's name under Locale.US,
 * so the result is the same on every device locale, and adds a colon. For example, CACHED_RESPONSE
 * gives cached_response:.
 */
package com.apptimize;

import java.util.Locale;

/**
 * The kinds of event that the SDK tracks: the app's own events and the SDK's reports about itself.
 */
enum EventType {
    NAMED,
    LIFECYCLE,
    SYSTEM,
    TRANSACTION,
    PURCHASE,
    ERROR,
    CACHED_RESPONSE,
    DISABLED,
    VERSION_MISMATCH;

    /** The prefix that keys this type's event counts apart from other types' in the metric values. */
    String getV3Prefix() {
        return name().toLowerCase(Locale.US) + ":";
    }
}
