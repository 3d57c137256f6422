/*
 * Adapts HookHandler to an engine class whose steps are static methods. Every call goes through
 * callEngine, which looks up a method of that class with MethodLookup and the given parameter
 * types, then invokes it with a null receiver. A Boolean result counts only when it is exactly
 * TRUE, so a failed call that returns null reads as false.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The hook engine as loaded before API 21: each step is a static method of the engine's class,
 * found by its parameter types.
 */
class ClassWrapper implements HookHandler {
    static final String TAG = ClassWrapper.class.getSimpleName();

    final Class<?> engineClass;
    final SdkContext sink;

    ClassWrapper(Class<?> engineClass, SdkContext sink) {
        this.engineClass = engineClass;
        this.sink = sink;
    }

    @Override
    public boolean initialize(boolean enableQALogs) {
        // boolean.class matches the primitive parameter; enableQALogs is boxed for invoke and
        // unboxed again by reflection.
        return Boolean.TRUE.equals(callEngine(new Class<?>[] {boolean.class}, enableQALogs));
    }

    @Override
    public boolean isReady() {
        // An empty type array selects the step that takes no parameters.
        return Boolean.TRUE.equals(callEngine(new Class<?>[0]));
    }

    @Override
    public void hook(Method method, int argumentCount, boolean option) {
        callEngine(new Class<?>[] {Method.class, int.class, boolean.class}, method, argumentCount, option);
    }

    // A failed call is reported and gives null.
    Object callEngine(Class<?>[] parameterTypes, Object... args) {
        try {
            // A null receiver requires the found method to be static; if it is not, invoke throws
            // a NullPointerException, which these catches do not handle.
            return MethodLookup.find(engineClass, "", parameterTypes).invoke(null, args);
        } catch (NoSuchMethodException e) {
            sink.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
        } catch (IllegalAccessException e) {
            sink.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
        } catch (InvocationTargetException e) {
            sink.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
        }
        return null;
    }
}
