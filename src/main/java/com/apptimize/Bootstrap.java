/*
 * Stores a key-to-value map as one Java-serialized object in a single file. Every read
 * deserializes the whole file, and every putAll reads, merges and rewrites it. All of this runs
 * under the instance lock, so calls on one instance do not interleave.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A file that keeps the SDK's stored values by key, so that its stores come back after a restart.
 */
public class Bootstrap {
    private static final String TAG = Bootstrap.class.getSimpleName();
    private final File file;

    public Bootstrap(File file) {
        this.file = file;
    }

    /** Makes the storage ready; this may write to disk. */
    public synchronized void initialize() {
        File dir = file.getParentFile();
        // A folder that cannot be made is only logged; a later write then fails with an
        // IOException from FileOutputStream.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log2.error(TAG, file.getPath());
        }
    }

    /** All stored values, read from the file. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> getData() {
        // A file that does not exist yet reads as an empty map.
        if (!file.exists()) {
            return new HashMap<String, Object>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Map<String, Object>) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log2.error(TAG, file.getPath(), e);
            return new HashMap<String, Object>();
        }
    }

    /** Stores the given values; a null value removes its key. */
    public synchronized void putAll(Map<String, Object> values) throws IOException {
        Map<String, Object> data = getData();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                data.remove(entry.getKey());
            } else {
                data.put(entry.getKey(), entry.getValue());
            }
        }
        // Runs before each write, so a parent folder that was deleted is made again.
        initialize();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(data);
        }
    }
}
