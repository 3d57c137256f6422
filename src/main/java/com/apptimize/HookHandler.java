/*
 * Methods are hooked with their parameter count and one flag, which HookInstaller always passes as
 * false.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * The hook engine as DeviceHooks drives it: start it, ask whether it is ready, hook a method.
 */
interface HookHandler {
    boolean initialize(boolean enableQALogs);

    boolean isReady();

    void hook(Method method, int argumentCount, boolean option);
}
