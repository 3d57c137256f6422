/*
 * Fetches the images that visual changes point to into a CacheManager before a batch is applied.
 * applyBundles gathers http and https string values from the bundles' sections and starts one
 * background fetch per URI. Each fetch counts down a per-batch counter, and at zero BatchRunTask
 * is posted to the main thread. getDrawable serves images from the cache, or from the reporter's
 * tracker during an editor session, and remembers which URI each drawable came from.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The host of visual changes' images: a batch of bundles is applied on the main thread once the images
 * they name (http and https URIs in their sections) are in the cache; images are handed out from the
 * cache, or during an editor session through the screenshot reporter's tracker.
 */
class BatchSender implements DrawableHost {
    /**
     * Callbacks to run per batch number; each list starts out holding that batch's onReady.
     */
    final Map<Integer, List<Counter>> pendingBatches = new ConcurrentHashMap<>();
    /**
     * Fetches still outstanding per batch, plus one held by applyBundles itself; the entry is
     * removed when it reaches zero.
     */
    private final Map<Integer, AtomicInteger> remaining = new ConcurrentHashMap<>();
    /**
     * Source of batch numbers; incrementAndGet makes the first batch 1.
     */
    private final AtomicInteger batches = new AtomicInteger();
    /**
     * Which URI each drawable handed out by getDrawable came from. Weak keys let drawables nobody
     * uses be collected, and the synchronized wrapper guards access from several threads.
     */
    private final Map<Drawable, URI> handedOut = Collections.synchronizedMap(new WeakHashMap<Drawable, URI>());
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Context context;
    private final CacheManager cache;
    /**
     * Volatile so that fetch threads see a reporter set on another thread. Readers copy it to a
     * local first, so the null check and the call use the same object.
     */
    private volatile ScreenshotReporter reporter;

    BatchSender(Context context) {
        this.context = context;
        this.cache = new CacheManager(context);
    }

    @Override
    public Resources getResources() {
        return context.getResources();
    }

    void addReporter(ScreenshotReporter reporter) {
        this.reporter = reporter;
    }

    void applyBundles(List<ExperimentBundle> bundles, Counter onReady) {
        Set<URI> uris = imagesOf(bundles);
        // Replaces the cache's needed set with this batch's images, so a later CacheManager.flush
        // keeps these files.
        cache.needed.clear();
        cache.needed.addAll(uris);
        int batch = batches.incrementAndGet();
        pendingBatches.put(batch, new ArrayList<>(Collections.singletonList(onReady)));
        // One more than the URI count. The extra count is released only after every fetch is
        // queued, so the batch cannot finish while fetches are still being started, and a batch
        // with no images still finishes.
        remaining.put(batch, new AtomicInteger(uris.size() + 1));
        for (URI uri : uris) {
            BackgroundExecutors.executor.execute(new ImageFetchTask(this, uri, batch));
        }
        // With two images the counter starts at 3. The two fetches and this call bring it to 0,
        // and whichever comes last posts the batch.
        countDown(batch);
    }

    /** True when every image of the bundles is cached; else their fetch starts. */
    boolean isAllowed(List<ExperimentBundle> bundles) {
        for (URI uri : imagesOf(bundles)) {
            if (!cache.fileFor(uri).exists()) {
                // Only the first missing file is needed to start one batch that fetches every
                // image, with a FlushTask4 on the cache as its callback. The caller is answered
                // false at once.
                applyBundles(bundles, new FlushTask4(cache));
                return false;
            }
        }
        return true;
    }

    /**
     * A failed fetch is only logged and still counts down, so one bad image never holds the batch
     * back; the batch then applies without it.
     */
    void fetchForBatch(URI uri, int batchNumber) {
        try {
            cache.fetch(uri);
        } catch (IOException e) {
            Log2.warning(ConfigFetcher.TAG, uri.toString(), e);
        }
        countDown(batchNumber);
    }

    private void countDown(int batchNumber) {
        // decrementAndGet returns zero to exactly one caller, so only that caller removes the
        // entry, posts the batch and tells the reporter.
        if (remaining.get(batchNumber).decrementAndGet() == 0) {
            remaining.remove(batchNumber);
            mainThread.post(new BatchRunTask(this, batchNumber));
            ScreenshotReporter current = reporter;
            if (current != null) {
                // The reporter is told when the batch is posted, before it has run on the main
                // thread.
                current.update();
            }
        }
    }

    @Override
    public void setDrawable(Drawable drawable) {
        // Drawables only flow out of this host; setting one is not supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public URI getUri(Drawable drawable) {
        // Gives null for any drawable that did not come from getDrawable here.
        return handedOut.get(drawable);
    }

    @Override
    public Drawable getDrawable(URI uri) {
        ScreenshotReporter current = reporter;
        // A reporter with a session id means an editor session, and then images come from its
        // tracker and not from the cache.
        if (current != null && current.sessionId != null) {
            return current.uriTracker.getDrawable(uri);
        }
        File file = cache.fileFor(uri);
        // A missing file and a file that fails to decode both give null, so callers must handle
        // having no image.
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap == null) {
            return null;
        }
        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        handedOut.put(drawable, uri);
        return drawable;
    }

    private static Set<URI> imagesOf(List<ExperimentBundle> bundles) {
        Set<URI> uris = new HashSet<>();
        for (ExperimentBundle bundle : bundles) {
            for (JsonEntity section : bundle.sections) {
                JSONObject values = section.toJson();
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    Object value = values.opt(keys.next());
                    if (value instanceof String && ((String) value).matches("https?://.+")) {
                        uris.add(URI.create((String) value));
                    }
                }
            }
        }
        return uris;
    }
}
