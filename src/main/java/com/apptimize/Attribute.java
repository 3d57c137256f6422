/*
 * Names the separate kinds of attribute that the attribute store keeps.
 */
package com.apptimize;

/**
 * The kinds of attribute that the attribute store keeps apart.
 */
public enum Attribute {
    USER,
    CUSTOM,
    RESOLVED,
    PARTICIPATION,
    SESSION,
    IDENTITY,
    PROFILE,
    HISTORY,
    PENDING,
    SENT
}
