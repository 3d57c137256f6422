/*
 * Wraps one key and value as a mutable map for the manager to apply.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * One attribute as the attribute map that ExperimentManager applies.
 */
class AttributeSetter extends HashMap<String, Object> {
    AttributeSetter(ExperimentManager manager, String key, Object value) {
        put(key, value);
    }
}
