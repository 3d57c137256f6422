package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceHooks {
    private static boolean debugMode;
    private static boolean initialized;
    private static boolean auxiliaryInitialized;
    private static boolean debugEnabled;
    private static boolean flagged;
    private static volatile boolean active;
    private static final ReentrancyGuard callGuard;
    private static Map<Method, CopyOnWriteArrayList<MethodHookListener>> listenersByMethod;
    private static Map<Method, MethodReplacement> hookedMethods;
    private static Class<?> nativeBridgeClass;
    private static HookEngine handler;
    private static boolean auxiliaryInitAttempted;
    static boolean firstProbeHit;
    static boolean secondProbeHit;
    static boolean thirdProbeHit;
    private static final String[] strings;

    /**
     * Each step must succeed before the next runs; any failure returns false. initialized is set
     * only after HookInstaller.installAll, so it is never true after a partial install.
     */
    public static synchronized boolean install(Context context, EventSink sink, boolean initFlag) {
        // Returns before any class or dex loading, so nothing is left half-set-up.
        if (isLollipopOrLater() && SdkConfig.skipHooksOnLollipop) {
            return false;
        }
        preloadClasses();
        if (!loadDexFile(context, sink, false)) {
            SdkLog.info(strings[98], strings[101]);
            return false;
        }
        if (!handler.initialize(initFlag)) {
            SdkLog.info(strings[105], strings[104]);
            return false;
        }
        if (!runSelfTest()) {
            SdkLog.info(strings[103], strings[102]);
            return false;
        }
        if (!handler.isReady()) {
            SdkLog.info(strings[100], strings[99]);
            return false;
        }
        HookInstaller.installAll();
        initialized = true;
        return true;
    }

    // Loads the listed classes up front; the first one that fails stops the rest.
    private static void preloadClasses() {
        try {
            Class.forName(strings[137]);
            Class.forName(strings[146]);
            Class.forName(strings[135]);
            Class.forName(strings[129]);
            Class.forName(strings[147]);
            Class.forName(strings[139]);
            Class.forName(strings[140]);
            Class.forName(strings[125]);
            Class.forName(strings[136]);
            Class.forName(strings[141]);
            Class.forName(strings[148]);
            Class.forName(strings[142]);
            Class.forName(strings[128]);
            Class.forName(strings[131]);
            Class.forName(strings[138]);
            Class.forName(strings[132]);
            Class.forName(strings[124]);
            Class.forName(strings[127]);
            Class.forName(strings[145]);
            Class.forName(strings[130]);
            Class.forName(strings[134]);
            Class.forName(strings[123]);
            Class.forName(strings[143]);
            Class.forName(strings[133]);
            Class.forName(strings[144]);
            Class.forName(strings[126]);
        } catch (Exception e) {}
    }

    static void refreshProbeState() {
        // The probe flag is cleared only while hooks are not running; on API 21+ a GC is requested
        // first.
        if (!isRunning()) {
            if (isLollipopOrLater()) {
                Runtime.getRuntime().gc();
            }
            firstProbeHit = false;
        }
    }

    // Hooks a few known methods, calls them and checks that the probe listeners fired.
    private static boolean runSelfTest() {
        try {
            addListener(SelfTestTarget.class.getDeclaredMethod("a", String.class), new SelfTestProbe(), 1, false);
            SelfTestTarget.callProbe(strings[59]);
            // When the calendar probe is disabled, the field probe below runs directly.
            boolean probeCalendarFields = isCalendarProbeDisabled();
            if (!probeCalendarFields) {
                addListener(GregorianCalendar.class.getDeclaredMethod(strings[58]), new CalendarProbe(), 0, false);
                new GregorianCalendar().setGregorianChange(new Date());
                probeCalendarFields = MethodHookListener.loopGuard;
            }
            if (probeCalendarFields) {
                Method fieldMethod = GregorianCalendar.class.getDeclaredMethod(strings[60], int.class, int.class);
                Method triggerMethod = GregorianCalendar.class.getDeclaredMethod(strings[61]);
                if (fieldMethod != null && triggerMethod != null) {
                    addListener(fieldMethod, new CalendarFieldProbe(), 0, false);
                    try {
                        // Exceptions from the trigger are ignored; success is judged only by the
                        // probe flags.
                        triggerMethod.invoke(new GregorianCalendar());
                    } catch (Exception e) {}
                }
            }
            // All three probes must have fired for the self-test to pass.
            if (!firstProbeHit) {
                return false;
            }
            return secondProbeHit && thirdProbeHit;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static synchronized void initNativeBridge(EventSink sink, Context context, String name) {
        // The flag is set before any check, so a failed attempt is never retried in this process.
        if (auxiliaryInitAttempted) {
            return;
        }
        auxiliaryInitAttempted = true;
        // Below API 9 the bridge is skipped, leaving auxiliaryInitialized false.
        if (Build.VERSION.SDK_INT < 9) {
            return;
        }
        if (!loadDexFile(context, sink, true)) {
            SdkLog.info(strings[63], strings[62]);
            return;
        }
        auxiliaryInitialized = invokeNativeInit(sink, name);
    }

    private static boolean invokeNativeInit(EventSink sink, String name) {
        try {
            // Each reflection failure is reported to the sink's error log and treated as false.
            boolean result = (Boolean) nativeBridgeClass.getMethod(strings[121], String.class).invoke(null, name);
            SdkLog.info(strings[116], strings[119] + result + strings[118] + name);
            return result;
        } catch (NoSuchMethodException e) {
            sink.errorLog().report(strings[115], strings[113], StackTraces.format(e));
            return false;
        } catch (IllegalAccessException e) {
            sink.errorLog().report(strings[122], strings[114], StackTraces.format(e));
            return false;
        } catch (InvocationTargetException e) {
            sink.errorLog().report(strings[117], strings[120], StackTraces.format(e));
            return false;
        }
    }

    public static void resetNativeDebugLevel() {
        if (SdkConfig.nativeDebugEnabled) {
            // -1 is passed as the reset level.
            setNativeDebugLevel(-1);
        }
    }

    public static void setNativeDebugLevel(int level) {
        if (SdkConfig.nativeDebugEnabled) {
            SdkLog.debug(strings[112], strings[110]);
            try {
                nativeBridgeClass.getMethod(strings[108], int.class).invoke(null, level);
            } catch (Exception e) {
                SdkLog.debug(strings[109], strings[111] + e);
            }
        }
    }

    static synchronized void addListener(Method method, MethodHookListener listener, int argumentCount, boolean hookOption) {
        // With altFlow set, no listener is stored and nothing is hooked; only HookStats.counter
        // grows.
        boolean altFlow = MethodHookListener.altFlow;
        if (!altFlow) {
            if (!listenersByMethod.containsKey(method)) {
                // A method that already has a replacement is hooked already.
                if (!hookedMethods.containsKey(method)) {
                    // The engine hooks a method once; later listeners just join its list. The
                    // copy-on-write list lets dispatch iterate while others add.
                    handler.hook(method, argumentCount, hookOption);
                }
                listenersByMethod.put(method, new CopyOnWriteArrayList<MethodHookListener>());
            }
            listenersByMethod.get(method).add(listener);
        }
        if (altFlow) {
            HookStats.counter++;
        }
    }

    public static synchronized void hookWithoutArguments(Method method, MethodHookListener listener) {
        if (!isRunning()) {
            return;
        }
        addListener(method, listener, 0, false);
    }

    public static synchronized void hook(Method method, MethodHookListener listener) {
        if (!isRunning()) {
            return;
        }
        Class[] parameterTypes = method.getParameterTypes();
        // At most seven parameters are supported; more throws before anything is registered.
        if (parameterTypes.length > 7) {
            throw new IllegalArgumentException(strings[43]);
        }
        addListener(method, listener, parameterTypes.length, false);
    }

    public static synchronized void hookWithoutArgumentsIfAbsent(Method method, MethodHookListener listener) {
        // Only the first listener for a method is added; later calls are ignored.
        if (!listenersByMethod.containsKey(method)) {
            hookWithoutArguments(method, listener);
        }
    }

    public static synchronized void hookIfAbsent(Method method, MethodHookListener listener) {
        if (!listenersByMethod.containsKey(method)) {
            hook(method, listener);
        }
    }

    public static boolean hookMethod(MethodHookListener listener, Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            hook(MethodLookup.find(cls, name, parameterTypes), listener);
            return true;
        } catch (Exception e) {
            // Only NoSuchMethodException means not found; other exceptions are rethrown.
            if (e instanceof NoSuchMethodException) {
                return false;
            }
            throw rethrow(e);
        }
    }

    // Hooks every method with the given name in the class and its superclasses.
    public static void hookAllNamed(Class<?> cls, String name, MethodHookListener listener) {
        boolean loopGuard = MethodHookListener.loopGuard;
        // Recursion ends when getSuperclass returns null, as for Object or an interface.
        if (cls == null) {
            return;
        }
        Method[] declaredMethods = cls.getDeclaredMethods();
        for (Method method : declaredMethods) {
            if (method.getName().equals(name)) {
                hookWithoutArgumentsIfAbsent(method, listener);
            }
            // With loopGuard set, only the first declared method of each class is checked.
            if (loopGuard) {
                break;
            }
        }
        hookAllNamed(cls.getSuperclass(), name, listener);
    }

    static synchronized void replace(Method method, MethodReplacement replacement) {
        boolean altFlow = MethodHookListener.altFlow;
        if (!altFlow && !hookedMethods.containsKey(method) && !listenersByMethod.containsKey(method)) {
            handler.hook(method, 0, false);
        }
        hookedMethods.put(method, replacement);
        // Registration is kept, but altFlow flips only once HookStats.counter is non-zero.
        if (HookStats.counter == 0) {
            return;
        }
        MethodHookListener.altFlow = !altFlow;
    }

    public static Object dispatch(Object receiver, Method method, Object result, Object... args) {
        // While active, calls on View receivers skip all listeners and keep their original result.
        if (active && receiver instanceof View) {
            return result;
        }
        try {
            // The finally block always calls exit, even if enter or the call itself throws.
            callGuard.enter();
            return SafeCall.run(strings[149], result, new HookCall(method, receiver, result, args), false);
        } finally {
            callGuard.exit();
        }
    }

    private static Object dispatchToListeners(Object receiver, Method method, Object result, Object[] args) {
        boolean loopGuard = MethodHookListener.loopGuard;
        if (HookTracer.current != null) {
            HookTracer.current.enter(method, args.length);
        }
        try {
            MethodReplacement replacement;
            CopyOnWriteArrayList<MethodHookListener> listeners;
            // Replacement and listeners are read together under the class lock, then run without
            // it, so a listener may register hooks without blocking other threads on this lock.
            synchronized (DeviceHooks.class) {
                replacement = hookedMethods.get(method);
                listeners = listenersByMethod.get(method);
            }
            // A replacement wins over listeners: its return value is returned and no listener runs
            // for that call.
            if (replacement != null) {
                return replacement.replace(method, receiver, result);
            }
            if (listeners != null) {
                for (MethodHookListener listener : listeners) {
                    listener.onCall(method, receiver, args, result);
                    if (loopGuard) {
                        break;
                    }
                }
            }
            // Listeners cannot change the value returned; the original result always comes back.
            return result;
        } finally {
            if (HookTracer.current != null) {
                HookTracer.current.exit();
            }
        }
    }

    static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= 21;
    }

    static boolean isUnsupportedDevice(EventSink sink) {
        // Above API 27 the device is always reported as unsupported.
        if (Build.VERSION.SDK_INT > 27) {
            return reportUnsupported(sink, true, strings[89]);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                // Preview builds report a non-zero value in this field.
                if (Build.VERSION.class.getField(strings[87]).getInt(null) != 0) {
                    return reportUnsupported(sink, true, strings[86]);
                }
            } catch (Exception e) {
                return reportUnsupported(sink, true, strings[84]);
            }
        }
        if (isRestrictedDevice()) {
            // Unlike the other checks, this one passes DeviceCheck's verdict instead of a constant
            // true. The first matching check decides the result.
            return reportUnsupported(sink, !DeviceCheck.isAllowed(), strings[85]);
        }
        if (Build.MANUFACTURER.toLowerCase().startsWith(strings[83])) {
            return reportUnsupported(sink, true, strings[88]);
        }
        return false;
    }
}
