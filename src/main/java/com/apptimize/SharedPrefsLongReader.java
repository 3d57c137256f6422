/*
 * Reads one long from the storage's shared preferences, using defValue when the key is absent, and
 * stores it boxed in the shared AtomicReference for the caller holding that reference. Disk reads
 * are allowed under StrictMode for the call, and the earlier policy is restored in finally.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class SharedPrefsLongReader extends Counter {
    final KeyValueStorage storage;
    final AtomicReference value;
    final Context appContext;
    final String key;
    final long defValue;

    SharedPrefsLongReader(KeyValueStorage storage, AtomicReference value, Context appContext, String key, long defValue) {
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
            value.set(storage.prefs(appContext).getLong(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
