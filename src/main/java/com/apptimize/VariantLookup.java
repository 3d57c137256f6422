/*
 * A visitor that enters every node and stores, in the shared result, the variant whose id equals
 * the target.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Finds the variant with one id in an experiment tree.
 */
class VariantLookup extends AcceptAllVisitor {
    final Experiment experiment;
    final long id;
    final AtomicReference<Variant> result;

    VariantLookup(Experiment experiment, long id, AtomicReference<Variant> result) {
        this.experiment = experiment;
        this.id = id;
        this.result = result;
    }

    @Override
    public boolean matches(Variant variant) {
        // It still returns true after a match, so the walk goes on; if several variants share the
        // id, the last one visited is left in result.
        if (variant.getId() == id) {
            result.set(variant);
        }
        return true;
    }
}
