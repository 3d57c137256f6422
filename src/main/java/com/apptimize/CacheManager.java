/*
 * Maps each image URI to a file, named by the encoded URI, in a sdk_images folder under the app's
 * cache. fetch downloads a missing image over HTTP into a .part file and renames it into place, so
 * the final name only ever holds a complete download. flush hands a copy of the needed set to
 * CacheCleanupTask.
 */
package com.apptimize;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The image cache of visual changes: one file per image URI in the app's cache folder; flush() deletes
 * the files that the last applied changes no longer name.
 */
class CacheManager {
    final Context storage;
    /**
     * URIs the current changes name; BatchSender.applyBundles replaces its contents for each
     * batch.
     */
    final Set<URI> needed = Collections.synchronizedSet(new HashSet<URI>());

    CacheManager(Context storage) {
        this.storage = storage;
    }

    static File directoryOf(Context storage) {
        File directory = new File(storage.getCacheDir(), "sdk_images");
        // Runs on every call, so a cleared cache folder is made again; the result of mkdirs is not
        // checked.
        directory.mkdirs();
        return directory;
    }

    String fileNameFor(URI uri) {
        // Uri.encode escapes slashes and colons too, so the whole URI becomes a single file name.
        return Uri.encode(uri.toString());
    }

    File fileFor(URI uri) {
        return new File(directoryOf(storage), fileNameFor(uri));
    }

    void fetch(URI uri) throws IOException {
        File file = fileFor(uri);
        // An image that is already cached is never fetched again.
        if (file.exists()) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        // Any response code other than 200 fails the fetch and writes no file.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(uri + ": " + connection.getResponseCode());
        }
        File part = new File(file.getPath() + ".part");
        InputStream in = connection.getInputStream();
        try {
            FileOutputStream out = new FileOutputStream(part);
            try {
                out.write(ConfigFetcher.readBytes(in));
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        part.renameTo(file);
    }

    void flush() {
        // Works on a copy, so later changes to needed do not affect a cleanup already under way.
        new CacheCleanupTask(this, new HashSet<>(needed)).run();
    }
}
