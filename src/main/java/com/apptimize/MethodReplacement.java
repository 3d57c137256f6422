/*
 * Callback that returns the value a hooked call yields in place of result.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Gives the result of a hooked call in place of the original one (DeviceHooks.replace).
 */
interface MethodReplacement {
    Object replace(Method method, Object receiver, Object result);
}
