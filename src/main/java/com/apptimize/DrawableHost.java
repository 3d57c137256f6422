/*
 * Lets converters map between images and their URIs, set an image, and reach Resources for
 * loading.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Gives the images of image properties by URI, and the URI of an image it gave.
 */
interface DrawableHost {
    Resources getResources();

    void setDrawable(Drawable drawable);

    URI getUri(Drawable drawable);

    Drawable getDrawable(URI uri);
}
