/*
 * Applies a modifier's edits to the storage's shared preferences and commits them synchronously;
 * the modifier gets both the preferences and the editor, so it can read before writing.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class PreferenceCommitTask extends Counter {
    final KeyValueStorage storage;
    final Context appContext;
    final PreferenceModifier modifier;

    PreferenceCommitTask(KeyValueStorage storage, Context appContext, PreferenceModifier modifier) {
        this.storage = storage;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        SharedPreferences preferences = storage.prefs(appContext);
        // commit writes to disk on this thread, so disk writes are allowed under StrictMode, and
        // the earlier policy is restored in finally even if the modifier throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            SharedPreferences.Editor editor = preferences.edit();
            modifier.modify(preferences, editor);
            editor.commit();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
