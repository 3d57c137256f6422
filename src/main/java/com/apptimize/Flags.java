/*
 * Subclasses supply get, while the static enabled switch is shared by every subclass and every
 * instance.
 */
package com.apptimize;

/**
 * A value that the SDK reads on its scheduler each time it is asked for.
 */
abstract class Flags<T> {
    static boolean enabled;

    public abstract T get();
}
