/*
 * convert may throw JSONException but reverse cannot; the two type getters name the pair's
 * classes.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * A two-way conversion between a source and a target type.
 */
public interface Converter<R, T> {
    T convert(R source) throws JSONException;

    R reverse(T target);

    Class<R> getSourceType();

    Class<? extends T> getTargetType();
}
