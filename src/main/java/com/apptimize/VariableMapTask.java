/*
 * A Counter task whose run copies the manager's variants-by-time map into the shared result
 * reference, and leaves the result as it was when no manager is set.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the running SDK's enrollments (variant id to variant data) into the result.
 */
class VariableMapTask extends Counter {
    final VariableMapSupplier supplier;
    final AtomicReference<Map<Long, Map<String, Object>>> result;

    VariableMapTask(VariableMapSupplier supplier, AtomicReference<Map<Long, Map<String, Object>>> result) {
        this.supplier = supplier;
        this.result = result;
    }

    @Override
    public void run() {
        // The static is read once into a local, so the null check and the call use the same
        // instance.
        ApptimizeManager2 manager = Apptimize.manager;
        if (manager != null) {
            result.set(manager.getVariantsByTime());
        }
    }
}
