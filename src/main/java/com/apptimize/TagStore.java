/*
 * Caches remote tag lists by URL. fetch starts at most one background download per unknown URL and
 * tracks it in pending. store publishes each successful result by swapping a new unmodifiable map
 * into the volatile lookups field, then tells the listener after releasing the lock. Readers use
 * getTags, getEntries or a SetMapView without locking.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * The remote tag lists that tag-list conditions test: for each URL that an evaluation needed, the set of
 * strings that the URL answers (a JSON array). A newly fetched list makes its listener evaluate again.
 */
class TagStore implements SetMapSource, StateListener {
    static final String TAG = TagStore.class.getSimpleName();

    /**
     * Copy-on-write: never changed in place, only replaced under this object's lock, so a reader
     * holding an old map still sees a consistent snapshot.
     */
    volatile Map<String, Set<String>> lookups = Collections.emptyMap();
    /**
     * URLs with a download in flight, guarded by this object's lock; a URL is removed whether its
     * download succeeds or fails.
     */
    private final Set<String> pending = new HashSet<>();
    private TagListener listener;

    void setListener(TagListener listener) {
        this.listener = listener;
    }

    StateListener getValueProvider() {
        return this;
    }

    @Override
    public void prepare(Syncable item, Counter done) {
        done.run();
    }

    SetMapView getTagState() {
        return new SetMapView(this);
    }

    Map<String, Set<String>> getTags() {
        return lookups;
    }

    @Override
    public Map<String, Set<String>> getEntries() {
        return lookups;
    }

    /** Fetches, once each, the lists of the given URLs that are not known yet. */
    synchronized void fetch(Set<String> urls) {
        for (final String url : urls) {
            // pending.add returns false for a URL already being fetched, so a URL asked for twice
            // before its answer arrives is downloaded only once.
            if (lookups.containsKey(url) || !pending.add(url)) {
                continue;
            }
            BackgroundExecutors.executor.execute(new Counter() {
                @Override
                public void run() {
                    store(url, download(url));
                }
            });
        }
    }

    /**
     * Expects the response body to be a JSON array and reads every element as a string; any
     * exception (connection, read or parse) is logged and yields null, meaning no result.
     */
    private static Set<String> download(String url) {
        Set<String> values = new HashSet<>();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            JSONArray array = new JSONArray(ConfigFetcher.readText(connection.getInputStream()));
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        } catch (Exception e) {
            Log2.warning(TAG, url, e);
            return null;
        }
        return values;
    }

    private void store(String url, Set<String> values) {
        TagListener toNotify;
        synchronized (this) {
            pending.remove(url);
            // A failed download leaves no entry and notifies nobody; because pending was already
            // cleared, a later fetch of the same URL tries again.
            if (values == null) {
                return;
            }
            // A new map is built instead of changing the published one, then published in a single
            // volatile write.
            Map<String, Set<String>> updated = new HashMap<>(lookups);
            updated.put(url, Collections.unmodifiableSet(values));
            lookups = Collections.unmodifiableMap(updated);
            toNotify = listener;
        }
        // The listener runs after the lock is released, so its re-evaluation does not hold up
        // fetch or other stores.
        if (toNotify != null) {
            toNotify.onTagsUpdated();
        }
    }
}
