/*
 * Pairs a property name with a Converter between JSON and view values and with a
 * ReflectiveAccessor, and reads or writes the property on a view through them. A read passes the
 * accessor's value through the converter's reverse. A write passes the given value through convert
 * before the accessor sets it. A ClassCastException raised in either direction is rethrown as a
 * ViewException named after the property.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;

/**
 * A property that visual experiments set on the views of one class: its id, the conversion between
 * its JSON value and the view's value, and the accessor that reads and writes it.
 */
final class ViewProperty<V extends View, T, J> {
    private final String name;
    private final Converter<J, T> converter;
    private final ReflectiveAccessor<V, T> accessor;

    private ViewProperty(String name, Converter<J, T> converter, ReflectiveAccessor<V, T> accessor) {
        this.name = name;
        this.converter = converter;
        this.accessor = accessor;
    }

    static <V extends View, T, J> ViewProperty<V, T, J> create(String name, JsonConverter<?> jsonType,
                                                                Converter<J, T> converter,
                                                                ReflectiveAccessor<V, T> accessor) {
        return new ViewProperty<>(name, converter, accessor);
    }

    String getName() {
        return name;
    }

    boolean appliesTo(View view) {
        return accessor.appliesTo(view);
    }

    Method getSetter() {
        return accessor.getSetter();
    }

    @SuppressWarnings("unchecked")
    Object getValue(View view) throws ViewException, JSONException {
        try {
            // The cast to T is unchecked and erased, so a value of the wrong type fails inside
            // reverse; only a ClassCastException thrown within this try is wrapped.
            return converter.reverse((T) accessor.get(view));
        } catch (ClassCastException e) {
            throw new ViewException(name, e);
        }
    }

    @SuppressWarnings("unchecked")
    void setValue(View view, Object value) throws ViewException, JSONException {
        try {
            // For example, a String handed to a Float converter fails inside convert and surfaces
            // as a ViewException carrying the property name.
            accessor.set(view, converter.convert((J) value));
        } catch (ClassCastException e) {
            throw new ViewException(name, e);
        }
    }
}
