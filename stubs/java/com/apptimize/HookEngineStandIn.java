package com.apptimize;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the hook engine: the dex class and native library that hook methods inside the
 * device runtime (ART), which a JVM cannot run. DeviceHooks reaches it as it reaches the engine,
 * as the engine class of ClassWrapper / ReflectionLoader (its static methods are found by their
 * parameter types). It keeps what the engine is told: the callback that each hooked call goes to
 * and the hooked methods. Nothing on a JVM calls a hooked method through an engine, so call()
 * plays a hooked method's trampoline: it runs the method and hands a hooked call to the callback.
 */
public final class HookEngineStandIn {
    private static final Set<Method> hooked = new CopyOnWriteArraySet<Method>();
    private static Method callback;

    /** Loads the native blob that DeviceHooks wrote: here it must only be there to read. */
    public static void load(String path) {
        if (!new File(path).canRead()) {
            throw new UnsatisfiedLinkError(path);
        }
    }

    /** The start from API 21: binds the callback that DeviceHooks names. */
    public static boolean initNative(int sdkInt, long runtimeStart, String callbackClassName,
            String callbackMethodName, Object logger, String loggerClassName, String loggerMethodName,
            int targetSdkVersion, long addressSize, long pageSize, long objectArrayBase,
            long objectArrayScale, long longArrayBase, boolean enableQALogs) {
        return bind(callbackClassName, callbackMethodName);
    }

    /** The start before API 21, whose engine calls DeviceHooks.dispatch by its own knowledge. */
    public static boolean init(boolean enableQALogs) {
        return bind(DeviceHooks.class.getName(), "dispatch");
    }

    public static boolean isReady() {
        return callback != null;
    }

    public static void hook(Method method, int argumentCount, boolean option) {
        if (callback == null) {
            throw new IllegalStateException("engine not started");
        }
        hooked.add(method);
    }

    /** A call of the method as the device would run it: hooked, its result is the callback's. */
    public static Object call(Method method, Object receiver, Object... args) throws Exception {
        Object result = method.invoke(receiver, args);
        if (!hooked.contains(method)) {
            return result;
        }
        return callback.invoke(null, receiver, method, result, args);
    }

    private static boolean bind(String className, String methodName) {
        try {
            callback = Class.forName(className).getDeclaredMethod(methodName, Object.class, Method.class,
                    Object.class, Object[].class);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
