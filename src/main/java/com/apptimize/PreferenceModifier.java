/*
 * Implementers read current values from preferences and stage their writes on the editor; they do
 * not commit.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * A change to the SDK's preferences, made on an editor that {@link KeyValueStorage} then commits.
 */
interface PreferenceModifier {
    void modify(SharedPreferences preferences, SharedPreferences.Editor editor);
}
