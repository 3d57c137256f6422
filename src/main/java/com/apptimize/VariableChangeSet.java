/*
 * Computes, once at construction, the names whose value or type differs between two snapshots; a
 * null snapshot counts as one with no variables.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The names of the variables whose value differs between two experiment snapshots.
 */
public class VariableChangeSet {
    final Set<String> names = new HashSet<String>();

    VariableChangeSet(ExperimentSnapshot previous, ExperimentSnapshot next) {
        Map<String, ExperimentValue> before = previous == null ? Collections.<String, ExperimentValue>emptyMap() : previous.getVariantsByKey();
        Map<String, ExperimentValue> after = next == null ? Collections.<String, ExperimentValue>emptyMap() : next.getVariantsByKey();
        // The union of both key sets, so a name present on only one side is still visited; only
        // the keys of this map are used.
        Map<String, ExperimentValue> all = new HashMap<String, ExperimentValue>(before);
        all.putAll(after);
        for (String name : all.keySet()) {
            ExperimentValue a = before.get(name);
            ExperimentValue b = after.get(name);
            // A name missing on either side counts as changed; for example, one present only in
            // next has a == null and is added. Objects.equals treats two nulls as equal.
            if (a == null || b == null || !Objects.equals(a.getValue(), b.getValue()) || !Objects.equals(a.getType(), b.getType())) {
                names.add(name);
            }
        }
    }
}
