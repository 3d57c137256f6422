package com.apptimize;

/**
 * Wraps a value so it can be used as a map key, comparing by the wrapped value.
 */
public class ValueKey {
    private Object value;

    ValueKey(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return ((obj instanceof ValueKey) && value.equals(((ValueKey) obj).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
