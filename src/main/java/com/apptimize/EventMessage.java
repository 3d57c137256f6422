/*
 * A one-entry map that holds the given text under the key message.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * The detail of a reported notice: its text.
 */
final class EventMessage extends HashMap<String, Object> {
    EventMessage(String message) {
        put("message", message);
    }
}
