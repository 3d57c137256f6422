/*
 * Defines the baseline that a code-block test runs; variants are further methods found by name.
 */
package com.apptimize;

/**
 * A code-block test: the app's baseline code, plus one public no-argument method per variant,
 * which runNamedTest calls by the variant's method name.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
