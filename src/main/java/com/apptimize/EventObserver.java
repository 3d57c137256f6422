/*
 * Callbacks for a variable read, identified by variant id, and for a tracked event with its name,
 * type and data map.
 */
package com.apptimize;

import java.util.Map;

/**
 * Hears of each variable that a variant sets being read, and of each tracked event.
 */
interface EventObserver {
    void onVariableAccessed(long variantId);

    void onEvent(String name, EventType type, Map<String, Object> data);
}
