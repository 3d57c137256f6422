package com.apptimize;

/**
 * A keyed value that can be read and set.
 */
public abstract class Setting<T> {
    /**
     * Fetches the current value of this {@link Setting}.
     */
    public abstract T getValue();

    /**
     * Set the value of this {@link Setting}.
     *
     * @param value value to set
     */
    public abstract void setValue(T value);

    /**
     * Retrieves whether this setting is read only; false unless overridden.
     */
    public boolean isReadOnly() {
        return false;
    }

    /**
     * The key of this setting.
     */
    public abstract String getKey();
}
