/*
 * Installs runtime method hooks inside the host app and routes each hooked call to registered
 * listeners or replacements. install loads a helper class from an encoded dex and writes a native
 * blob chosen by CPU family and API level. It then runs a self-test that hooks known methods and
 * checks the probe flags, and sets initialized only if every step passes. Static flags and two
 * maps, keyed by Method and guarded by the class lock, hold all state. hook and
 * hookWithoutArguments register nothing unless isRunning is true, which needs a successful install
 * plus debug or test mode. Hooked calls come back through dispatch.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class DeviceHooks {
    /**
     * Set only by markInitialized; getStatus checks it first and canSend requires it.
     */
    private static boolean disabled;
    /**
     * Set true only at the end of a fully successful install; isRunning and isDebugActive both
     * require it.
     */
    private static boolean initialized;
    private static boolean debugEnabled;
    private static boolean paused;
    private static boolean debugMode;
    private static boolean testMode;
    /**
     * Volatile because dispatch reads it without the class lock; while set, calls whose receiver
     * is a View skip listener dispatch entirely.
     */
    private static volatile boolean active;
    /**
     * Entered and exited around every routed call in dispatch; hasPendingItems reports whether its
     * count is positive.
     */
    private static final CallGuard callGuard;
    /**
     * Listeners per hooked method. A CopyOnWriteArrayList lets dispatchToListeners iterate outside
     * the lock while addListener appends under it.
     */
    private static Map<Method, CopyOnWriteArrayList<MethodHookListener>> listenersByMethod;
    /**
     * Replacement per method; when present it wins over any listeners registered for the same
     * method.
     */
    private static Map<Method, MethodReplacement> hookedMethods;

    /**
     * The dex class loaded to implement the device hooks from a dex file.
     */
    private static Class<?> targetClass;

    /**
     * The handler that routes device hook calls to the dex file calls.
     */
    private static HookHandler handler;
    private static boolean pending;
    public static String label;
    private static boolean checked;
    private static boolean closed;
    static boolean flagged;
    private static boolean auxiliaryInitialized;
    private static boolean auxiliaryInitAttempted;
    static boolean firstProbeHit;
    static boolean secondProbeHit;
    static boolean thirdProbeHit;
    static boolean patchEnabled;
    static boolean patchInstalled;
    private static boolean enabled;
    private static boolean loadAttempted;
    private static boolean loaded;
    static boolean testEnabled;
    /**
     * Indexed table of text constants used for log tags and messages, class and method names
     * looked up by reflection, file names and encoded blobs.
     */
    private static final String[] strings;

    static {
        // Filled before the maps are created; indices read elsewhere in the class run from 0 to
        // 151, matching this size.
        strings = new String[152];
        Arrays.fill(strings, "");
        callGuard = new CallGuard();
        listenersByMethod = new HashMap<Method, CopyOnWriteArrayList<MethodHookListener>>();
        hookedMethods = new HashMap<Method, MethodReplacement>();
    }

    /**
     * While paused, isRunning follows testMode instead of debugMode.
     */
    public static synchronized void pause() {
        paused = true;
    }

    public static synchronized void resume() {
        paused = false;
    }

    /**
     * A message is logged only when debug mode is switched off.
     */
    public static void setDebugMode(final boolean debugMode) {
        DeviceHooks.debugMode = debugMode;
        if (!DeviceHooks.debugMode) {
            try {
                Log2.infoGated(DeviceHooks.strings[106], DeviceHooks.strings[107]);
            }
            catch (IllegalArgumentException e) {
                throw e;
            }
        }
    }

    public static void setTestMode(final boolean testMode) {
        DeviceHooks.testMode = testMode;
        if (!DeviceHooks.testMode) {
            try {
                Log2.infoGated(DeviceHooks.strings[151], DeviceHooks.strings[150]);
            }
            catch (IllegalArgumentException e) {
                throw e;
            }
        }
    }

    /**
     * Sets the disabled flag, which getStatus tests first and canSend requires; initialized is
     * left untouched.
     */
    public static void markInitialized() {
        DeviceHooks.disabled = true;
    }

    /**
     * Checks run in order and the first match picks the text. Example: disabled set, debugMode
     * true, testMode false, initialized true gives strings[57]; with both modes true it gives
     * strings[53].
     */
    public static synchronized String getStatus() {
        if (!DeviceHooks.disabled) {
            return DeviceHooks.strings[52];
        }
        if (!DeviceHooks.debugMode && !DeviceHooks.testMode) {
            return DeviceHooks.strings[56];
        }
        if (!DeviceHooks.initialized) {
            return DeviceHooks.strings[55];
        }
        if (DeviceHooks.debugMode && DeviceHooks.testMode) {
            return DeviceHooks.strings[53];
        }
        if (DeviceHooks.debugMode) {
            return DeviceHooks.strings[57];
        }
        return DeviceHooks.strings[54];
    }

    public static synchronized boolean isRunning() {
        if (!DeviceHooks.initialized) {
            return false;
        }
        // While paused only test mode counts, otherwise debug mode does.
        if (!DeviceHooks.paused) {
            return DeviceHooks.debugMode;
        }
        return DeviceHooks.testMode;
    }

    /**
     * True only after markInitialized has run and before install has succeeded.
     */
    public static synchronized boolean canSend() {
        return DeviceHooks.disabled && !DeviceHooks.initialized;
    }

    /**
     * Unlike isRunning, ignores the paused flag.
     */
    public static synchronized boolean isDebugActive() {
        return DeviceHooks.initialized && DeviceHooks.debugMode;
    }

    public static synchronized boolean isInDebugOrTest() {
        return DeviceHooks.debugMode || DeviceHooks.testMode;
    }

    public static boolean isEnabled() {
        return DeviceHooks.debugEnabled;
    }

    public static void activate() {
        DeviceHooks.active = true;
    }

    public static void deactivate() {
        DeviceHooks.active = false;
    }

    /**
     * Positive while some thread is inside dispatch, because dispatch exits the guard in a finally
     * block.
     */
    public static boolean hasPendingItems() {
        try {
            return DeviceHooks.callGuard.count() > 0;
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
    }

    private static boolean isUnsupported() {
        return false;
    }

    /**
     * Each step must succeed before the next one runs; any failure logs and returns false with
     * initialized still false. loadDexFile caches its outcome, so a second install does not reload
     * files. The self-test needs the handler set by loadDexFile, because addListener calls
     * handler.hook.
     */
    public static synchronized boolean install(Context context, SdkContext sink, boolean initFlag) {
        if (isLollipopOrLater() && SdkConfig.skipHooksOnLollipop) {
            return false;
        }
        preloadClasses();
        if (!loadDexFile(context, sink, false)) {
            Log2.info(strings[98], strings[101]);
            return false;
        }
        if (!handler.initialize(initFlag)) {
            Log2.info(strings[105], strings[104]);
            return false;
        }
        if (!runSelfTest()) {
            Log2.info(strings[103], strings[102]);
            return false;
        }
        if (!handler.isReady()) {
            Log2.info(strings[100], strings[99]);
            return false;
        }
        // initialized becomes true only after installAll returns.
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

    /**
     * When hooks are not running, asks for a GC on API 21+ and clears firstProbeHit, so a later
     * self-test must observe that probe again.
     */
    static void refreshProbeState() {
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
            // The self-test registers through addListener directly, which bypasses the isRunning
            // check that would fail because initialized is still false here.
            addListener(SelfTestTarget.class.getDeclaredMethod("a", String.class), new SelfTestProbe(), 1, false);
            SelfTestTarget.callProbe(strings[59]);
            // From API 24 the calendar probe is skipped and the field probe below runs directly.
            boolean probeCalendarFields = isNougatOrLater();
            if (!probeCalendarFields) {
                addListener(GregorianCalendar.class.getDeclaredMethod(strings[58]), new CalendarProbe(), 0, false);
                new GregorianCalendar().setGregorianChange(new Date());
                // Below API 24 the field probe runs only if loopGuard is true after the calendar
                // call.
                probeCalendarFields = MethodHookListener.loopGuard;
            }
            if (probeCalendarFields) {
                Method fieldMethod = GregorianCalendar.class.getDeclaredMethod(strings[60], int.class, int.class);
                Method triggerMethod = GregorianCalendar.class.getDeclaredMethod(strings[61]);
                if (fieldMethod != null && triggerMethod != null) {
                    addListener(fieldMethod, new CalendarProbe(), 0, false);
                    // Exceptions from the trigger call are ignored; only the probe flags decide
                    // the outcome.
                    try {
                        triggerMethod.invoke(new GregorianCalendar());
                    } catch (Exception e) {}
                }
            }
            // All three probe flags must be set for the test to pass.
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

    // Errors and runtime exceptions are thrown as they are; a checked exception is wrapped.
    private static RuntimeException rethrow(Throwable thrown) {
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        return new RuntimeException(thrown);
    }

    /**
     * Runs at most once: the attempt flag is set before any check, so an early return or a failed
     * load is never retried. The true flag makes loadDexFile skip the rollout and device checks,
     * but a load already attempted by install returns its cached result.
     */
    public static synchronized void initNativeBridge(SdkContext sink, Context context, String name) {
        if (auxiliaryInitAttempted) {
            return;
        }
        auxiliaryInitAttempted = true;
        if (Build.VERSION.SDK_INT < 9) {
            return;
        }
        if (!loadDexFile(context, sink, true)) {
            Log2.info(strings[63], strings[62]);
            return;
        }
        auxiliaryInitialized = invokeNativeInit(sink, name);
    }

    /**
     * Calls a static method taking a String on the loaded class. Each reflective failure is
     * reported with its stack trace and yields false.
     */
    private static boolean invokeNativeInit(SdkContext sink, String name) {
        try {
            boolean result = (Boolean) targetClass.getMethod(strings[121], String.class).invoke(null, name);
            Log2.info(strings[116], strings[119] + result + strings[118] + name);
            return result;
        } catch (NoSuchMethodException e) {
            sink.getErrorReporter().report(strings[115], strings[113], Log2.stackTraceString(e));
            return false;
        } catch (IllegalAccessException e) {
            sink.getErrorReporter().report(strings[122], strings[114], Log2.stackTraceString(e));
            return false;
        } catch (InvocationTargetException e) {
            sink.getErrorReporter().report(strings[117], strings[120], Log2.stackTraceString(e));
            return false;
        }
    }

    /**
     * Passes -1 as the reset level, only when native debugging is configured on.
     */
    public static void resetNativeDebugLevel() {
        if (SdkConfig.nativeDebugEnabled) {
            setNativeDebugLevel(-1);
        }
    }

    /**
     * If the dex class was never loaded, the resulting exception is caught here and only logged,
     * like any other failure.
     */
    public static void setNativeDebugLevel(int level) {
        if (SdkConfig.nativeDebugEnabled) {
            Log2.debug(strings[112], strings[110]);
            try {
                targetClass.getMethod(strings[108], int.class).invoke(null, level);
            } catch (Exception e) {
                Log2.debug(strings[109], strings[111] + e);
            }
        }
    }

    /**
     * Only the first listener for a method triggers handler.hook, with the given argument count
     * and option, and that call is skipped if a replacement already hooked the method. Later
     * listeners only append, so the same listener added twice runs twice.
     */
    static synchronized void addListener(Method method, MethodHookListener listener, int argumentCount, boolean hookOption) {
        // With altFlow set, no listener is stored and nothing is hooked; only Counter.count
        // grows.
        boolean altFlow = MethodHookListener.altFlow;
        if (!altFlow) {
            if (!listenersByMethod.containsKey(method)) {
                // A method that already has a replacement is hooked already.
                if (!hookedMethods.containsKey(method)) {
                    handler.hook(method, argumentCount, hookOption);
                }
                listenersByMethod.put(method, new CopyOnWriteArrayList<MethodHookListener>());
            }
            listenersByMethod.get(method).add(listener);
        }
        if (altFlow) {
            Counter.count++;
        }
    }

    /**
     * Always passes an argument count of 0, whatever the method's parameter count, so the
     * seven-parameter limit in hook does not apply.
     */
    public static synchronized void hookWithoutArguments(Method method, MethodHookListener listener) {
        if (!isRunning()) {
            return;
        }
        addListener(method, listener, 0, false);
    }

    /**
     * Nothing is registered while not running. Example: a method with 3 parameters is hooked with
     * argumentCount 3, and one with 8 throws IllegalArgumentException.
     */
    public static synchronized void hook(Method method, MethodHookListener listener) {
        if (!isRunning()) {
            return;
        }
        Class[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length > 7) {
            throw new IllegalArgumentException(strings[43]);
        }
        addListener(method, listener, parameterTypes.length, false);
    }

    /**
     * Skips the method if it already has any listener, even a different one.
     */
    public static synchronized void hookWithoutArgumentsIfAbsent(Method method, MethodHookListener listener) {
        if (!listenersByMethod.containsKey(method)) {
            hookWithoutArguments(method, listener);
        }
    }

    public static synchronized void hookIfAbsent(Method method, MethodHookListener listener) {
        if (!listenersByMethod.containsKey(method)) {
            hook(method, listener);
        }
    }

    /**
     * Returns true even when hook silently registers nothing because hooks are not running. A
     * NoSuchMethodException gives false, and any other exception is rethrown.
     */
    public static boolean hookMethod(MethodHookListener listener, Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            hook(MethodLookup.find(cls, name, parameterTypes), listener);
            return true;
        } catch (Exception e) {
            if (e instanceof NoSuchMethodException) {
                return false;
            }
            throw rethrow(e);
        }
    }

    // Hooks every method with the given name in the class and its superclasses.
    public static void hookAllNamed(Class<?> cls, String name, MethodHookListener listener) {
        // With loopGuard set, only the first declared method of each class is examined.
        boolean loopGuard = MethodHookListener.loopGuard;
        if (cls == null) {
            return;
        }
        Method[] declaredMethods = cls.getDeclaredMethods();
        for (Method method : declaredMethods) {
            if (method.getName().equals(name)) {
                // Uses the argument-less variant, so every overload with that name is hooked
                // whatever its parameter count. The recursion ends when getSuperclass returns
                // null.
                hookWithoutArgumentsIfAbsent(method, listener);
            }
            if (loopGuard) {
                break;
            }
        }
        hookAllNamed(cls.getSuperclass(), name, listener);
    }

    /**
     * Not gated by isRunning. A later replacement for the same method overwrites the earlier one,
     * and the method is hooked only when neither map knows it yet.
     */
    static synchronized void replace(Method method, MethodReplacement replacement) {
        boolean altFlow = MethodHookListener.altFlow;
        if (!altFlow && !hookedMethods.containsKey(method) && !listenersByMethod.containsKey(method)) {
            handler.hook(method, 0, false);
        }
        hookedMethods.put(method, replacement);
        // Registration is kept, but altFlow flips only once Counter.count is non-zero.
        if (Counter.count == 0) {
            return;
        }
        MethodHookListener.altFlow = !altFlow;
    }

    /**
     * Entry point for hooked calls. The guard is exited in finally so its count drops even when
     * SafeCall throws, and a HookCall carries the method, receiver, result and arguments.
     */
    public static Object dispatch(Object receiver, Method method, Object result, Object... args) {
        if (active && receiver instanceof View) {
            return result;
        }
        try {
            callGuard.enter();
            return SafeCall.run(strings[149], result, new HookCall(method, receiver, result, args), false);
        } finally {
            callGuard.exit();
        }
    }

    /**
     * Looks up both maps under the class lock, then runs the replacement or listeners after
     * releasing it. A replacement's return value is returned and listeners are not called.
     * Otherwise listener outcomes are discarded and the original result is returned. With
     * loopGuard set, only the first listener runs.
     */
    static Object dispatchToListeners(Object receiver, Method method, Object result, Object[] args) {
        boolean loopGuard = MethodHookListener.loopGuard;
        if (HookTracer.current != null) {
            HookTracer.current.enter(method, args.length);
        }
        try {
            MethodReplacement replacement;
            CopyOnWriteArrayList<MethodHookListener> listeners;
            synchronized (DeviceHooks.class) {
                replacement = hookedMethods.get(method);
                listeners = listenersByMethod.get(method);
            }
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

    static boolean isUnsupportedDevice(SdkContext sink) {
        // Checks run in order and the first match decides. Example: API 28 or higher returns true
        // at once, without the other checks.
        if (Build.VERSION.SDK_INT > 27) {
            return reportIfEnabled(sink, true, strings[89]);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                // Preview builds report a non-zero value in this field.
                if (Build.VERSION.class.getField(strings[87]).getInt(null) != 0) {
                    return reportIfEnabled(sink, true, strings[86]);
                }
            } catch (Exception e) {
                return reportIfEnabled(sink, true, strings[84]);
            }
        }
        if (isRestrictedDevice()) {
            // Unlike the other checks, this one passes the rollout's verdict instead of a constant
            // true: an active rollout allows a restricted device. The first matching check decides the result.
            return reportIfEnabled(sink, !RolloutManager.isActive(), strings[85]);
        }
        // The last check tests only the lower-cased manufacturer prefix.
        if (Build.MANUFACTURER.toLowerCase().startsWith(strings[83])) {
            return reportIfEnabled(sink, true, strings[88]);
        }
        return false;
    }

    /**
     * Reports a notice only when enabled is true, and returns enabled so callers can return the
     * result directly.
     */
    private static boolean reportIfEnabled(final SdkContext eventSink, final boolean enabled, final String formatted) {
        if (enabled) {
            eventSink.getErrorReporter().report(ErrorCode.NOTICE, new EventMessage(formatted));
        }
        return enabled;
    }

    public static boolean isSpecialModel() {
        // Matches a manufacturer prefix together with any of a set of known model fragments.
        final String lcaseModel = Build.MODEL.toLowerCase();
        if (!Build.MANUFACTURER.toLowerCase().startsWith(strings[96])) {
            return false;
        }
        if (lcaseModel.contains(strings[94])
                || lcaseModel.contains(strings[97])
                || lcaseModel.contains(strings[93])
                || lcaseModel.contains(strings[91])
                || lcaseModel.contains(strings[90])
                || lcaseModel.contains(strings[92])
                || lcaseModel.contains(strings[95])) {
            return true;
        }

        return false;
    }

    /**
     * True if either the exact-manufacturer list or the prefix list matches.
     */
    public static boolean isRestrictedDevice() {
        return DeviceHooks.isListedDevice() || DeviceHooks.isSpecialModel();
    }

    public static boolean isListedDevice() {
        // Matches an exact manufacturer together with any of a set of known model fragments.
        final String lcaseModel = Build.MODEL.toLowerCase();
        if (!Build.MANUFACTURER.toLowerCase().equals(strings[75])) {
            return false;
        }
        if (lcaseModel.contains(strings[80])
                || lcaseModel.contains(strings[68])
                || lcaseModel.contains(strings[78])
                || lcaseModel.contains(strings[69])
                || lcaseModel.contains(strings[77])
                || lcaseModel.contains(strings[71])
                || lcaseModel.contains(strings[72])
                || lcaseModel.contains(strings[74])
                || lcaseModel.contains(strings[79])
                || lcaseModel.contains(strings[64])
                || lcaseModel.contains(strings[81])
                || lcaseModel.contains(strings[65])
                || lcaseModel.contains(strings[82])
                || lcaseModel.contains(strings[70])
                || lcaseModel.contains(strings[67])
                || lcaseModel.contains(strings[66])
                || lcaseModel.contains(strings[76])
                || lcaseModel.contains(strings[73])) {
            return true;
        }
        return false;
    }

    static boolean isMarshmallow() {
        // Return true for API level 23
        return (Build.VERSION.SDK_INT == 23);
    }

    static boolean isNougat() {
        // Return true for API level 24 or 25
        return (Build.VERSION.SDK_INT == 24 ||
                Build.VERSION.SDK_INT == 25);
    }

    static boolean isNougatOrLater() {
        // Return true for API level 24+
        return Build.VERSION.SDK_INT >= 24;
    }

    /**
     * Decodes the embedded dex and wraps it as the single entry of a jar in the cache directory.
     * It loads that jar with a class loader created by reflection and returns the named class. Any
     * listed checked failure returns null, which callers treat as a failed load.
     */
    private static Class<?> loadDexClass(final Context appContext,
                                         final String dexClasses,
                                         final String dexClassName) {
        try {
            final byte[] dexData = BlobDecoder.decode(dexClasses);
            final File tmpDex = new File(appContext.getCacheDir(),
                    strings[50] + dexClassName + strings[51]);

            Object dexLoader;
            if (HookConfig.bypassLoader) {
                dexLoader = tmpDex;
            } else {
                // An existing file is reused. Otherwise the jar is written under a temporary name
                // and renamed afterwards, so an interrupted write never leaves a file under the
                // final name.
                if (!tmpDex.exists()) {
                    final File tmpJar = File.createTempFile(strings[47],
                            strings[48], appContext.getCacheDir());
                    final JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(tmpJar));
                    try {
                        jarOutputStream.putNextEntry(new JarEntry(strings[46]));
                        jarOutputStream.write(dexData);
                        jarOutputStream.closeEntry();
                    } catch (IOException e) {
                        // A write failure removes the partial jar before the exception reaches the
                        // IOException handler below.
                        tmpJar.delete();
                        throw e;
                    } finally {
                        jarOutputStream.close();
                    }

                    tmpJar.renameTo(tmpDex);
                }

                final Class<?> dexClassLoader = Class.forName(strings[49]);
                // Constructor arguments are dex path, optimized-output directory, native library
                // path (null here) and parent loader, so classes this class can see stay visible.
                final Class[] ctorSignature = new Class[] { String.class, String.class, String.class, ClassLoader.class };
                final Constructor<?> loaderCtor = dexClassLoader.getConstructor(ctorSignature);

                dexLoader = loaderCtor.newInstance(tmpDex.getPath(), appContext.getCacheDir().getAbsolutePath(),
                        null, DeviceHooks.class.getClassLoader());
            }

            Method loadClassMethod = dexLoader.getClass().getMethod(strings[44],
                    new Class[]{String.class});
            return (Class<?>) loadClassMethod.invoke(dexLoader,
                    strings[45]);

        } catch (final ClassNotFoundException e) {
            return null;
        } catch (final InvocationTargetException e) {
            return null;
        } catch (final InstantiationException e) {
            return null;
        } catch (final NoSuchMethodException e) {
            return null;
        } catch (final IllegalAccessException e) {
            return null;
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * Loads the hook implementation class and the native blob that fits the device, once.
     */
    private static boolean loadDexFile(Context context, SdkContext sink, boolean flag) {
        // When set, only tell whether loading was already attempted.
        if (HookConfig.bypass) {
            return loadAttempted;
        }
        // After a real attempt the result is cached and failures are not retried. The rollout and
        // device checks return before loadAttempted is set, so those rejections are evaluated
        // again on the next call.
        if (loadAttempted) {
            return loaded;
        }

        // The true flag, used by initNativeBridge, skips the rollout and device checks.
        if (!flag && RolloutManager.isDisabled()) {
            reportIfEnabled(sink, true, strings[6]);
            return false;
        }

        if (!flag && isLollipopOrLater() && isUnsupportedDevice(sink)) {
            return false;
        }

        loadAttempted = true;
        if (isUnsupported()) {
            sink.getErrorReporter().report(strings[1], strings[41], Build.BRAND + strings[9]
                    + Build.MODEL);
            return false;
        }

        List<String> loaders = new ArrayList<>();
        // Disk writes on this thread are allowed for the jar and blob files, and the outer finally
        // restores the previous policy on every exit.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();

        try {
            // On API 21+ a ReflectionLoader handler is used, and up to two blob candidates per CPU
            // family are chosen: a 64-bit one first, then a general one. Each choice depends on
            // whether the loader is available, then API 23, then API 24 or 25, then any other
            // level. Below API 21 a ClassWrapper handler and a single blob are used.
            if (isLollipopOrLater()) {
                targetClass = loadDexClass(context, strings[38], strings[24]);
                if (targetClass == null) {
                    return false;
                }

                ReflectionLoader loader = new ReflectionLoader(targetClass, sink);
                handler = loader;

                if (UserIdentity.isArm()) {
                    if (UserIdentity.isArm() && UserIdentity.is64Bit()) {
                        String blob1;
                        if (loader.isAvailable()) {
                            blob1 = strings[3];
                        } else if (isMarshmallow()) {
                            blob1 = strings[31];
                        } else if (isNougat()) {
                            blob1 = strings[34];
                        } else {
                            blob1 = strings[18];
                        }
                        // A candidate with no content is not added, so the list can end up empty;
                        // that case is reported below.
                        if (blob1.length() > 0) {
                            loaders.add(blob1);
                        }
                    }

                    String blob2;
                    if (loader.isAvailable()) {
                        blob2 = strings[11];
                    } else if (isMarshmallow()) {
                        blob2 = strings[21];
                    } else if (isNougat()) {
                        blob2 = strings[12];
                    } else {
                        blob2 = strings[39];
                    }
                    if (blob2.length() > 0) {
                        loaders.add(blob2);
                    }
                } else if (UserIdentity.isX86()) {
                    if (UserIdentity.isX86() && UserIdentity.is64Bit()) {
                        String blob1;
                        if (loader.isAvailable()) {
                            blob1 = strings[25];
                        } else if (isMarshmallow()) {
                            blob1 = strings[4];
                        } else if (isNougat()) {
                            blob1 = strings[15];
                        } else {
                            blob1 = strings[17];
                        }
                        if (blob1.length() > 0) {
                            loaders.add(blob1);
                        }
                    }

                    String blob2;
                    if (loader.isAvailable()) {
                        blob2 = strings[20];
                    } else if (isMarshmallow()) {
                        blob2 = strings[27];
                    } else if (isNougat()) {
                        blob2 = strings[5];
                    } else {
                        blob2 = strings[14];
                    }
                    if (blob2.length() > 0) {
                        loaders.add(blob2);
                    }
                } else {
                    // Only ARM and x86 families are handled; any other ABI is reported and
                    // rejected.
                    sink.getErrorReporter().report(strings[28], strings[2], UserIdentity.getCpuAbi());
                    return false;
                }
            } else {
                targetClass = loadDexClass(context, strings[35], strings[8]);
                if (targetClass == null) {
                    return false;
                }

                handler = new ClassWrapper(targetClass, sink);

                if (UserIdentity.isArm()) {
                    loaders.add(strings[16]);
                } else if (UserIdentity.isX86()) {
                    loaders.add(strings[29]);
                } else {
                    sink.getErrorReporter().report(strings[7], strings[23], UserIdentity.getCpuAbi());
                    return false;
                }
            }

            if (loaders.isEmpty()) {
                sink.getErrorReporter().report(strings[32], strings[37], UserIdentity.getCpuAbi());
                return false;
            }

            // Every candidate is written to this same file, each overwriting the previous one.
            final File temp = new File(context.getFilesDir().getPath(), strings[0]);

            try {
                // Candidates are tried in order, and the first load that succeeds sets loaded and
                // returns. Example: on 64-bit ARM at API 23 without the loader available,
                // strings[31] is tried first. If its load throws InvocationTargetException,
                // strings[21] is tried, and its failure is rethrown and reported.
                for (int i = 0;i < loaders.size();i++) {
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
                    try {
                        out.write(BlobDecoder.decode(loaders.get(i)));
                    } finally {
                        out.close();
                    }

                    // Runs before each load attempt.
                    DexPreparer.prepare(sink);

                    try {
                        targetClass.getMethod(strings[42], String.class).invoke(null,
                                temp.getAbsolutePath());
                        loaded = true;
                        return true;
                    } catch (InvocationTargetException ex) {
                        // only the failure of the last candidate is reported
                        if (i == loaders.size() - 1) {
                            throw ex;
                        }
                    }
                }
                return false;
            } catch (IOException ex) {
                // Every reported failure leaves loaded false, and because loadAttempted is already
                // true, later calls return false without retrying.
                sink.getErrorReporter().report(strings[40], strings[36] + ex.getClass().getName() + strings[22], Log2.stackTraceString(ex));
                return false;
            } catch (NoSuchMethodException ex) {
                sink.getErrorReporter().report(strings[13], strings[26], Log2.stackTraceString(ex));
                return false;
            } catch (IllegalAccessException ex) {
                sink.getErrorReporter().report(strings[10], strings[33], Log2.stackTraceString(ex));
                return false;
            } catch (InvocationTargetException ex) {
                sink.getErrorReporter().report(strings[30], strings[19], Log2.stackTraceString(ex));
                return false;
            } finally {
                // The temp file is removed on every exit, success included, so the path handed
                // to the loading method is valid only during that call.
                temp.delete();
            }

        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }
}
