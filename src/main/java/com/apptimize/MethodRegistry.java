/*
 * Builder that collects reflective methods by key for one Lifecycle target, then in build creates
 * a Publisher over them and registers it with the manager under the chosen name.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodRegistry {
    private Lifecycle target;
    private String name;
    private Map<String, Method> methods;

    public MethodRegistry(Lifecycle target) {
        this.target = target;
        // The default name is the target's runtime class name, and setName replaces it before
        // build.
        this.name = target.getClass().getName();
        this.methods = new HashMap<String, Method>();
    }

    public MethodRegistry setName(String name) {
        this.name = name;
        return this;
    }

    public MethodRegistry register(String key, Method method) {
        method.setAccessible(true);
        // A repeated key replaces the earlier method.
        this.methods.put(key, method);
        return this;
    }

    public Publisher build(ApptimizeManager manager) {
        final Publisher publisher = new Publisher(target, manager, name, methods);
        manager.registerHandler(name, publisher);
        return publisher;
    }
}
