/*
 * An immutable pair of a label and a payload, both held as given and possibly null.
 */
package com.apptimize;

/**
 * One property value of a view's state: the property's id and the value to give it.
 */
class JsonStateEntry {
    private final String label;
    private final Object payload;

    JsonStateEntry(String label, Object payload) {
        this.label = label;
        this.payload = payload;
    }

    String getLabel() {
        return label;
    }

    Object getPayload() {
        return payload;
    }
}
