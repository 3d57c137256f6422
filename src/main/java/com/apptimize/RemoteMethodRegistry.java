/*
 * Collect methods with register, which chains and makes each method accessible, then call build to
 * create and register the publisher. build hands over this registry's own map, so a later register
 * also reaches the publisher.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a RemotePublisher for any target: maps keys to its methods and registers the publisher with
 * ApptimizeManager under the target's class name and its own (so that it stands beside the target's
 * MethodRegistry publisher).
 */
public class RemoteMethodRegistry {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    public RemoteMethodRegistry(Object target) {
        this.target = target;
    }

    public RemoteMethodRegistry register(String key, Method method) {
        method.setAccessible(true);
        methods.put(key, method);
        return this;
    }

    RemotePublisher build(ApptimizeManager manager) {
        // For example, a target of class a.Store gets the name a.StoreRemotePublisher, which is
        // the key the manager stores the handler under.
        String name = target.getClass().getName() + RemotePublisher.class.getSimpleName();
        RemotePublisher publisher = new RemotePublisher(target, manager, name, methods);
        manager.registerHandler(name, publisher);
        return publisher;
    }
}
