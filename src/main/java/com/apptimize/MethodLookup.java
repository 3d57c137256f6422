/*
 * Resolves a declared method by name, or by parameter types when the name is blank, and makes it
 * accessible for reflective calls.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Finds a declared method for reflective registration. A blank name (the tree's hidden names)
 * matches by parameter types alone; among several such methods a private one (only reachable
 * through the registry) is taken first, then the first by name.
 */
public final class MethodLookup {
    /**
     * false sorts before true, so private methods come first; ties go to the alphabetically first
     * name.
     */
    private static final Comparator<Method> ORDER = Comparator
            .comparing((Method m) -> !Modifier.isPrivate(m.getModifiers()))
            .thenComparing(Method::getName);

    private MethodLookup() {
    }

    public static Method find(Class<?> cls, String name, Class<?>... params) throws NoSuchMethodException {
        Method found = null;
        if (name != null && name.length() > 0) {
            // A named lookup throws NoSuchMethodException itself when nothing matches.
            found = cls.getDeclaredMethod(name, params);
        } else {
            for (Method method : cls.getDeclaredMethods()) {
                // Synthetic methods are skipped; with private b(int) and public a(int), b wins,
                // and with two private ones a wins over b.
                if (!method.isSynthetic() && Arrays.equals(method.getParameterTypes(), params)
                        && (found == null || ORDER.compare(method, found) < 0)) {
                    found = method;
                }
            }
            if (found == null) {
                throw new NoSuchMethodException(cls.getName() + Arrays.toString(params));
            }
        }
        // Needed so that private methods can be invoked.
        found.setAccessible(true);
        return found;
    }
}
