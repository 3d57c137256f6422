/*
 * Reads one string from the storage's shared preferences, using defValue when the key is absent,
 * and stores it in the shared AtomicReference for the caller holding that reference. StrictMode's
 * disk-write allowance, which also permits reads, covers the call, and the earlier policy is
 * restored in finally.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class SharedPrefsStringReader extends Counter {
    final KeyValueStorage storage;
    final AtomicReference value;
    final Context appContext;
    final String key;
    final String defValue;

    SharedPrefsStringReader(KeyValueStorage storage, AtomicReference value, Context appContext, String key, String defValue) {
        this.storage = storage;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            value.set(storage.prefs(appContext).getString(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
