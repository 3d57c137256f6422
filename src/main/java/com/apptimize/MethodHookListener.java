/*
 * Callback base for hooked methods: onCall gets the method, its receiver, its arguments and the
 * returned result.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Told of each call of the hooked methods it is registered for (DeviceHooks.hook and its kin).
 */
public abstract class MethodHookListener {
    static boolean loopGuard;
    static boolean altFlow;

    public abstract void onCall(Method method, Object receiver, Object[] args, Object result);
}
