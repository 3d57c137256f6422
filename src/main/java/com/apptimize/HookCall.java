/*
 * Packages one hooked call's method, receiver, result and arguments so it can run later as a
 * Callable. The call method hands them to DeviceHooks.dispatchToListeners and returns that
 * method's value.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * One hooked call, handed by DeviceHooks.dispatch to its listeners through SafeCall.
 */
final class HookCall implements Callable<Object> {
    private final Method method;
    private final Object receiver;
    private final Object result;
    private final Object[] args;

    HookCall(Method method, Object receiver, Object result, Object[] args) {
        this.method = method;
        this.receiver = receiver;
        this.result = result;
        this.args = args;
    }

    @Override
    public Object call() {
        // The order here differs from the constructor's: the receiver comes first, then the
        // method.
        return DeviceHooks.dispatchToListeners(receiver, method, result, args);
    }
}
