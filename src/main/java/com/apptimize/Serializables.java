/*
 * Throws IllegalArgumentException naming the class of the first non-null argument that is not
 * Serializable. Null arguments pass, and a null array throws NullPointerException.
 */
package com.apptimize;

import java.io.Serializable;

/**
 * Checks that a call's arguments can cross to another process.
 */
final class Serializables {
    private Serializables() {
    }

    static void assertSerializable(Object[] args) {
        for (Object arg : args) {
            if (arg != null && !(arg instanceof Serializable)) {
                throw new IllegalArgumentException(arg.getClass().getName());
            }
        }
    }
}
