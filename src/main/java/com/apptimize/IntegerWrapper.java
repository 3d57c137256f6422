/*
 * Holds one Integer, possibly null. The owner argument is not kept.
 */
package com.apptimize;

/**
 * An integer value as a view property holds it.
 */
public class IntegerWrapper {
    private final Integer value;

    IntegerWrapper(Object owner, Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
