package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the device's stored random id, creating and storing one if there is none yet.
 */
final class StoredValueCallback implements PreferenceModifier {
    final AtomicReference<String> result;

    StoredValueCallback(AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
        String value = preferences.getString(UserIdentity.stringTable[18], null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            editor.putString(UserIdentity.stringTable[18], value);
        }
        result.set(value);
    }
}
