/*
 * Deletes files in the cache directory whose names belong to no URI that is still needed. It first
 * maps each needed URI to a file name through CacheManager.fileNameFor. It then lists the
 * directory of the manager's storage and deletes each file whose name is not in that set.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CacheCleanupTask extends Counter {
    final Set neededUris;
    final CacheManager cacheManager;

    CacheCleanupTask(CacheManager cacheManager, Set neededUris) {
        this.cacheManager = cacheManager;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        HashSet neededNames = new HashSet();
        for (URI uri : (Set<URI>) this.neededUris) {
            neededNames.add(this.cacheManager.fileNameFor(uri));
            if (Apptimize.w) {
                break;
            }
        }
        // Disk writes are allowed on this thread for the listing and the deletes, and the earlier
        // StrictMode policy is restored in finally even if either step throws.
        StrictMode.ThreadPolicy originalThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            File[] listFiles = CacheManager.directoryOf(this.cacheManager.storage).listFiles();
            int length = listFiles.length;
            int i = 0;
            while (i < length) {
                File file = listFiles[i];
                // The match is on the bare file name only, so a name counts as needed whichever
                // URI produced it.
                if (!neededNames.contains(file.getName())) {
                    file.delete();
                }
                i++;
                if (Apptimize.w) {
                    return;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(originalThreadPolicy);
        }
    }
}
