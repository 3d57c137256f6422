/*
 * Converter that returns its input unchanged in both directions and reports the one Class given to
 * of as both its source and target type.
 */
package com.apptimize;

public class TypedIdentity<T> implements Converter<T, T> {
    public static boolean enabled = false;
    private Class<T> type;

    private TypedIdentity(Class<T> type) {
        this.type = type;
    }

    /**
     * Each call creates a new instance.
     */
    public static <T> TypedIdentity<T> of(Class<T> t) {
        return new TypedIdentity<T>(t);
    }

    @Override
    public T convert(T t) {
        return t;
    }

    @Override
    public T reverse(T t) {
        return t;
    }

    @Override
    public Class<T> getSourceType() {
        return type;
    }

    @Override
    public Class<T> getTargetType() {
        return type;
    }
}
