/*
 * Holds a single static current tracer, null until one is set. Subclasses implement enter and
 * exit.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Follows the hooked calls that DeviceHooks dispatches, while one is set as current.
 */
abstract class HookTracer {
    static HookTracer current;

    abstract void enter(Method method, int argumentCount);

    abstract void exit();
}
