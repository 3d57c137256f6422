/*
 * Reads a string id under the key UserIdentity.stringTable[18]. When there is none, it generates a
 * random UUID and writes it through the editor. Either way it publishes the value through the
 * caller's AtomicReference, which the caller reads after modify returns.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the device's stored random id, creating and storing one if there is none yet (or if its key holds
 * another type).
 */
final class StoredValueCallback implements PreferenceModifier {
    final AtomicReference<String> result;

    StoredValueCallback(AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
        String value;
        try {
            value = preferences.getString(UserIdentity.stringTable[18], null);
        } catch (ClassCastException e) {
            // a key that holds a value of another type reads as the default, as KeyValueStorage reads it
            value = null;
        }
        if (value == null) {
            // The write takes effect only once the editor is committed or applied, but result is
            // set at once, so the caller sees the new id even before it is stored.
            value = UUID.randomUUID().toString();
            editor.putString(UserIdentity.stringTable[18], value);
        }
        result.set(value);
    }
}
