/*
 * has lets a condition test for a property before calling get; resolve returns all of the
 * properties as one map.
 */
package com.apptimize;

import java.util.Map;

/**
 * Properties that the app resolves on demand: looked up by conditions, and resolved as a whole
 * into the RESOLVED attributes.
 */
public interface Resolver {
    boolean has(String name);

    Object get(String name);

    Map<String, Object> resolve();
}
