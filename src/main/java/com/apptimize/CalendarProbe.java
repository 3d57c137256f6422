/*
 * Sets DeviceHooks' second probe flag whenever it is called. It sets the third flag only when the
 * receiver is a GregorianCalendar, so a hook that passes a null or wrong receiver leaves the third
 * flag false.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.GregorianCalendar;

/**
 * The self-test's listener on a GregorianCalendar method: a hooked instance call reached it, and
 * with its receiver.
 */
final class CalendarProbe extends MethodHookListener {
    @Override
    public void onCall(Method method, Object receiver, Object[] args, Object result) {
        DeviceHooks.secondProbeHit = true;
        DeviceHooks.thirdProbeHit = receiver instanceof GregorianCalendar;
    }
}
