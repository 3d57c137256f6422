/*
 * A KEY_LOG DataEvent. The setPreviousKey method stores the key under the field previousKey.
 */
package com.apptimize;

/**
 * The event that starts a user key: stamped with the new key, it names the previous one.
 */
class KeyLogEvent extends DataEvent {
    KeyLogEvent() {
        super(EventType2.KEY_LOG);
    }

    void setPreviousKey(String key) {
        put("previousKey", key);
    }
}
