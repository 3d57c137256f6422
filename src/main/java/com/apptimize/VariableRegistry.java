/*
 * Keeps a process-wide, insertion-ordered map from each name to every ApptimizeVar registered
 * under it. Both methods synchronize on the class, so a registration and a read never interleave.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic variables that the app has declared, by name.
 */
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<String, List<ApptimizeVar>>();

    private VariableRegistry() {
    }

    static synchronized void add(ApptimizeVar variable) {
        List<ApptimizeVar> named = variables.get(variable.name);
        if (named == null) {
            named = new ArrayList<ApptimizeVar>();
            variables.put(variable.name, named);
        }
        // Duplicates are kept: a second variable, or the same one again, under one name is
        // appended to that name's list.
        named.add(variable);
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        // Only the outer map is copied; the lists inside are the live ones that later add calls
        // append to.
        return new LinkedHashMap<String, List<ApptimizeVar>>(variables);
    }
}
