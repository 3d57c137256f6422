/*
 * Supplies a map from long ids to string-keyed maps by giving a VariableMapTask an empty holder;
 * the result is null unless the task stores a map in it.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class VariableMapSupplier extends Flags<Map<Long, Map<String, Object>>> {
    final ApptimizeOptions options;

    VariableMapSupplier(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<Long, Map<String, Object>> get() {
        AtomicReference<Map<Long, Map<String, Object>>> out =
                new AtomicReference<>(null);
        Scheduler2.runAndWait(new VariableMapTask(this, out));
        return out.get();
    }
}
