/*
 * Supplies, through a single get call, a value for a given attribute key.
 */
package com.apptimize;

/**
 * Values that an attribute match uses for the keys that the compared set lacks.
 */
interface ViewAttributes {
    Object get(String key);
}
