/*
 * A process-wide singleton around one SharedPreferences file named after this class. Reads go
 * through typed reader tasks that leave their value in an AtomicReference, and a stored value of
 * the wrong type falls back to the default. Writes build a PreferenceModifier and run it through
 * PreferenceCommitTask on the calling thread, one at a time under the instance lock. Calling
 * initialize is optional, because prefs opens the file lazily from whatever context it is given.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's preferences: one SharedPreferences file that every part reads and writes through the
 * reader tasks and {@link PreferenceCommitTask}.
 */
class KeyValueStorage {
    /**
     * The file is named after the class's full name, so renaming or moving the class points to a
     * different file.
     */
    private static final String PREFERENCES_NAME = KeyValueStorage.class.getName();
    private static final KeyValueStorage instance = new KeyValueStorage();

    /**
     * Set by initialize or by the first prefs call. Both paths hold the instance lock.
     */
    private SharedPreferences preferences;
    /**
     * Set only by initialize. It stays null when prefs opened the file instead.
     */
    Context appContext;

    static KeyValueStorage getInstance() {
        return instance;
    }

    synchronized void initialize(Context context) {
        appContext = context.getApplicationContext();
        // Opening the file may read the disk. Lifting StrictMode's disk-read check lets that pass
        // on the calling thread, and the finally block restores the previous policy even if
        // opening throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    synchronized SharedPreferences prefs(Context context) {
        // When initialize has not run, the file is opened with this context's application context.
        // Later calls ignore their context argument.
        if (preferences == null) {
            preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    String getString(Context context, String key, String defValue) {
        // The reader leaves its result in value rather than returning it, since a Counter's run
        // returns nothing.
        AtomicReference<Object> value = new AtomicReference<Object>();
        return (String) read(new SharedPrefsStringReader(this, value, context, key, defValue), value, defValue);
    }

    boolean getBoolean(Context context, String key, boolean defValue) {
        AtomicReference<Object> value = new AtomicReference<Object>();
        return (Boolean) read(new SharedPrefsBooleanReader(this, value, context, key, defValue), value, defValue);
    }

    long getLong(Context context, String key, long defValue) {
        AtomicReference<Object> value = new AtomicReference<Object>();
        return (Long) read(new SharedPrefsLongReader(this, value, context, key, defValue), value, defValue);
    }

    /** Runs a reader; a key that holds a value of another type reads as the default. */
    private Object read(Counter reader, AtomicReference<Object> value, Object defValue) {
        try {
            reader.run();
            return value.get();
        } catch (ClassCastException e) {
            Log2.warning(PREFERENCES_NAME, e.toString());
            return defValue;
        }
    }

    /**
     * The anonymous modifier captures the key and value, and it runs before this method returns.
     */
    void putString(Context context, final String key, final String value) {
        registerHandler(context, new PreferenceModifier() {
            @Override
            public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
                editor.putString(key, value);
            }
        });
    }

    void putBoolean(Context context, final String key, final boolean value) {
        registerHandler(context, new PreferenceModifier() {
            @Override
            public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
                editor.putBoolean(key, value);
            }
        });
    }

    void putLong(Context context, final String key, final long value) {
        registerHandler(context, new PreferenceModifier() {
            @Override
            public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
                editor.putLong(key, value);
            }
        });
    }

    /** Runs the modifier on an editor and commits it before returning. */
    synchronized void registerHandler(Context context, PreferenceModifier modifier) {
        // The task runs on the caller's thread while holding the instance lock, so writes from
        // several threads happen one after another.
        new PreferenceCommitTask(this, context, modifier).run();
    }
}
