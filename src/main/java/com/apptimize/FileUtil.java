/*
 * Caches the device id and the app's version name in static fields on first request. Both are read
 * through UserIdentity with KeyValueStorage's app context. Both getters are synchronized on the
 * class, so concurrent first calls compute each value once. readFile returns a whole file as text.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers, the device's random id, which the preferences keep across runs, and the app build
 * that stored data was written by.
 */
final class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();

    private static String uuid;
    private static String build;

    /** The device's random id; KeyValueStorage must have been initialized. */
    static synchronized String getUuid() {
        // A null result is not cached, so the next call asks again.
        if (uuid == null) {
            uuid = UserIdentity.getStoredValue(KeyValueStorage.getInstance().appContext, null);
        }
        return uuid;
    }

    /** The app's version name; KeyValueStorage must have been initialized. */
    static synchronized String getBuild() {
        if (build == null) {
            build = UserIdentity.getAppVersionName(KeyValueStorage.getInstance().appContext);
        }
        return build;
    }

    /** The file's text (UTF-8), or null when it cannot be read. */
    static String readFile(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads in 4096-byte chunks until read returns -1, collecting every chunk before
                // decoding.
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // The stream is closed whether the read succeeds or throws.
                in.close();
            }
        } catch (IOException e) {
            // A missing or unreadable file is logged at debug level and gives null instead of an
            // exception.
            Log2.debugLocal(TAG, file.getPath(), e);
            return null;
        }
    }
}
