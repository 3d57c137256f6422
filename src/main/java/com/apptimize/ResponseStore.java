/*
 * Files live in a responses folder under the cache directory, one per key, and each is read whole.
 * readLatestResponse chooses among keys that share a prefix by file time, then reads through
 * readResponse, so the same reporting and deletion apply there.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Date;

/**
 * Responses kept in files under the app's cache directory, one file per key; a response's time is
 * its file's last change.
 */
final class ResponseStore {
    private static final String DIRECTORY = "responses";

    static File getResponseDirectory(Context context) {
        return new File(context.getCacheDir(), DIRECTORY);
    }

    static File getResponseFile(Context context, String key) {
        return new File(getResponseDirectory(context), key);
    }

    /** The response stored under the key, or null; one that cannot be read is reported and deleted. */
    static TimestampedValue readResponse(Context context, SdkContext sdkContext, String key) {
        File file = getResponseFile(context, key);
        // A missing file, or a directory with the key's name, counts as no response.
        if (!file.isFile()) {
            return null;
        }
        String value = FileUtil.readFile(file);
        if (value == null) {
            // Deleting the unreadable file means the next read returns null without reporting it
            // again.
            file.delete();
            // sdkContext may be null; the file is deleted either way.
            if (sdkContext != null) {
                sdkContext.getErrorReporter().report(ErrorCode.UNEXPECTED, file.getPath());
            }
            return null;
        }
        return new TimestampedValue(new Date(file.lastModified()), value);
    }

    /** The newest response among those whose key starts with the given key, or null. */
    static TimestampedValue readLatestResponse(Context context, SdkContext sdkContext, String key) {
        // listFiles gives null when the directory does not exist, which leaves latest null and the
        // result null.
        File[] files = getResponseDirectory(context).listFiles();
        String latest = null;
        long latestTime = 0L;
        if (files != null) {
            for (File file : files) {
                // The >= lets a later-listed file with an equal time win, and a file with time 0
                // still matches. For example, with prefix cfg, files cfg-1 at 100 and cfg-2 at 200
                // give cfg-2.
                if (file.getName().startsWith(key) && file.lastModified() >= latestTime) {
                    latest = file.getName();
                    latestTime = file.lastModified();
                }
            }
        }
        return latest == null ? null : readResponse(context, sdkContext, latest);
    }
}
