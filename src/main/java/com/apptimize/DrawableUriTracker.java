/*
 * Acts as a DrawableHost that records requested image URIs instead of loading them. getDrawable
 * appends each URI and returns one shared 1x1 ALPHA_8 drawable; getUris returns a copy, and clear
 * empties the list, all synchronized on the instance. setDrawable and getUri throw
 * UnsupportedOperationException.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

class DrawableUriTracker implements DrawableHost {

    final private BatchSender batchSender;

    private BitmapDrawable placeholderDrawable;
    private Bitmap placeholderBitmap;
    private List<URI> uris;

    DrawableUriTracker(BatchSender batchSender) {
        this.batchSender = batchSender;
        this.uris = new ArrayList<>();
        this.placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        // getResources reads batchSender, so that field must be assigned before this line.
        this.placeholderDrawable = new BitmapDrawable(getResources(), placeholderBitmap);
    }

    public synchronized void clear() {
        uris.clear();
    }

    public synchronized List<URI> getUris() {
        return new ArrayList<>(uris);
    }

    @Override
    public Resources getResources() {
        return batchSender.getResources();
    }

    @Override
    public void setDrawable(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI getUri(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    // Records the requested URI and hands back a 1x1 placeholder.
    @Override
    public synchronized Drawable getDrawable(URI uri) {
        // Repeated URIs are kept, in request order.
        uris.add(uri);
        return placeholderDrawable;
    }
}
