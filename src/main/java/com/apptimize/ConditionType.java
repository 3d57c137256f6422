/*
 * Maps condition JSON names to ConditionType constants; fromString never returns null.
 */
package com.apptimize;

/**
 * The kinds of targeting condition; each is written in condition JSON under its constant's name.
 */
enum ConditionType {
    EQUALS, NOT_EQUALS, MATCHES, DOES_NOT_MATCH, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN,
    LESS_THAN_OR_EQUAL, BOOLEAN, ANY_MAP_MATCHES, ANY_EQUALS, NONE_EQUAL, SET_INTERSECTS, AND, OR, NOT,
    RESULT_UNKNOWN, RESULT_KNOWN, PROPERTY_HAS_NO_VALUE, PROPERTY_HAS_VALUE, PROPERTY_EXISTS,
    PROPERTY_DOES_NOT_EXIST, TYPE_EXISTS, TYPE_DOES_NOT_EXIST, UNKNOWN;

    /**
     * Linear search over values(). A null, misspelled or lowercase name gives UNKNOWN, and so does
     * the literal "UNKNOWN", because that constant is skipped in the loop.
     */
    static ConditionType fromString(String name) {
        for (ConditionType type : values()) {
            if (type != UNKNOWN && type.name().equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
