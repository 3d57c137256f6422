/*
 * ViewAttributes that answers null for every key.
 */
package com.apptimize;

/**
 * No values beyond the compared set: a key that it lacks matches only a null.
 */
class DefaultOptions implements ViewAttributes {
    @Override
    public Object get(String key) {
        return null;
    }
}
