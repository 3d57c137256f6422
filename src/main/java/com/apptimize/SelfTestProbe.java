/*
 * Sets DeviceHooks.firstProbeHit on any call it is told of, whatever the method, receiver,
 * arguments or result.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * The self-test's listener on SelfTestTarget.a: a hooked static call reached it.
 */
final class SelfTestProbe extends MethodHookListener {
    @Override
    public void onCall(Method method, Object receiver, Object[] args, Object result) {
        DeviceHooks.firstProbeHit = true;
    }
}
