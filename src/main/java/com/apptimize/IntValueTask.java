/*
 * A runnable that builds an integer ApptimizeVar from the supplier's name and default. It stores
 * the manager's value for that variable into the shared AtomicInteger, which the caller reads
 * after the task has run.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads an int variable of the running SDK into the result; the result keeps its default when the
 * SDK is not set up.
 */
class IntValueTask extends Counter {
    final IntVariableSupplier supplier;
    final AtomicInteger result;

    IntValueTask(IntVariableSupplier supplier, AtomicInteger result) {
        this.supplier = supplier;
        this.result = result;
    }

    @Override
    public void run() {
        // Read once into a local, so a concurrent change of Apptimize.manager cannot null it
        // between the check and the call.
        ApptimizeManager2 manager = Apptimize.manager;
        if (manager == null) {
            return;
        }
        result.set(manager.getVariable(ApptimizeVar.createInteger(supplier.varName, supplier.defaultValue)));
    }
}
