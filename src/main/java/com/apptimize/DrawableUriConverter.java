/*
 * Converter between URI strings and Drawables that hands both lookups to its DrawableHost.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * An image property's JSON value, a URI, and the image that the host gives for it.
 */
class DrawableUriConverter implements Converter<String, Drawable> {
    private final DrawableHost host;

    DrawableUriConverter(DrawableHost host) {
        this.host = host;
    }

    @Override
    public Drawable convert(String uri) {
        // URI.create throws IllegalArgumentException on a malformed string and
        // NullPointerException on null.
        return host.getDrawable(URI.create(uri));
    }

    @Override
    public String reverse(Drawable drawable) {
        // Gives null when the drawable is null or when the host knows no URI for it.
        URI uri = drawable == null ? null : host.getUri(drawable);
        return uri == null ? null : uri.toString();
    }

    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<Drawable> getTargetType() {
        return Drawable.class;
    }
}
