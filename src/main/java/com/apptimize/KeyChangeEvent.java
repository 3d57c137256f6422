/*
 * A KEY_CHANGE DataEvent. The setKey method stores the key under the field newKey.
 */
package com.apptimize;

/**
 * The event that ends a user key: stamped with the old key, it names the new one.
 */
class KeyChangeEvent extends DataEvent {
    KeyChangeEvent() {
        super(EventType2.KEY_CHANGE);
    }

    void setKey(String key) {
        put("newKey", key);
    }
}
