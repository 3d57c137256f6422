/*
 * Writes or clears the stored user id in preferences.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Stores the app's user id, or removes it when the id is null.
 */
final class AppIdHandler implements PreferenceModifier {
    final String appId;

    AppIdHandler(String appId) {
        this.appId = appId;
    }

    @Override
    public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
        if (appId == null) {
            // Both branches use the same table entry, so clearing removes exactly the key that
            // storing writes.
            editor.remove(UserIdentity.stringTable[15]);
        } else {
            editor.putString(UserIdentity.stringTable[15], appId);
        }
    }
}
