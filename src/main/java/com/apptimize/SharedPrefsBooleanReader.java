/*
 * Reads one boolean from the storage's shared preferences, using defValue when the key is absent,
 * and stores it boxed in the shared AtomicReference for the caller holding that reference. Disk
 * reads are allowed under StrictMode for the call, and the earlier policy is restored in finally.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class SharedPrefsBooleanReader extends Counter {
    final KeyValueStorage storage;
    final AtomicReference value;
    final Context appContext;
    final String key;
    final boolean defValue;

    SharedPrefsBooleanReader(KeyValueStorage storage, AtomicReference value, Context appContext, String key, boolean defValue) {
        this.storage = storage;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            value.set(storage.prefs(appContext).getBoolean(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
