/*
 * Groups attribute kinds that are read together; PARTICIPATION, PENDING and SENT belong to neither
 * group.
 */
package com.apptimize;

/**
 * A group of attribute kinds that are read together.
 */
enum AttributeScope {
    USER(Attribute.USER, Attribute.CUSTOM, Attribute.RESOLVED),
    SYSTEM(Attribute.SESSION, Attribute.IDENTITY, Attribute.PROFILE, Attribute.HISTORY);

    private final Attribute[] attributes;

    AttributeScope(Attribute... attributes) {
        this.attributes = attributes;
    }

    Attribute[] getAttributes() {
        // Returns the constant's own array, so writing into it changes the group for every caller.
        return attributes;
    }
}
