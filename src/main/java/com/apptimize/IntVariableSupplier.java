/*
 * Supplies an int variable value by handing an IntValueTask a holder that the task may fill, and
 * returning what the holder contains afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntVariableSupplier extends Flags<Integer> {
    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;

    IntVariableSupplier(int defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Integer get() {
        // Seeding the holder with defaultValue means the default is returned if the task never
        // changes it.
        AtomicInteger inValue = new AtomicInteger(this.defaultValue);
        Scheduler2.runAndWait(new IntValueTask(this, inValue));
        return inValue.get();
    }
}
