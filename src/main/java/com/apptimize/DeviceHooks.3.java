package com.apptimize;

import android.content.Context;
import android.os.Build;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class DeviceHooks {
    private static boolean initialized;
    private static boolean disabled;
    private static boolean debugEnabled;
    private static boolean debugMode;
    private static volatile boolean active;
    private static final CallGuard callGuard;
    private static Map<Method, MethodHook> hookedMethods;
    static boolean patchEnabled;
    static boolean patchInstalled;
    private static final String[] strings;

    /**
     * Returns the flag unchanged so the call can sit directly inside a condition.
     */
    private static boolean reportIfEnabled(final EventSink eventSink, final boolean enabled, final String formatted) {
        if (enabled) {
            eventSink.getReporter().report(ErrorCode.NOTICE, new EventMessage(formatted));
        }
        return enabled;
    }

    public static boolean isSpecialModel() {
        // Matches a manufacturer prefix together with any of a set of known model fragments.
        final String lcaseModel = Build.MODEL.toLowerCase();
        // The model is lowercased before matching, so only lowercase fragments can ever match.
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

    public static boolean isRestrictedDevice() {
        return DeviceHooks.isListedDevice() || DeviceHooks.isSpecialModel();
    }

    public static boolean isListedDevice() {
        // Matches an exact manufacturer together with any of a set of known model fragments.
        final String lcaseModel = Build.MODEL.toLowerCase();
        // Unlike isSpecialModel, the manufacturer must match exactly, not by prefix.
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

    /**
     * Level 26 gives false from isNougat but true here.
     */
    static boolean isNougatOrLater() {
        // Return true for API level 24+
        return Build.VERSION.SDK_INT >= 24;
    }

    /**
     * Decodes the embedded dex bytes, stores them as a jar in the cache dir and loads a class
     * through a reflectively built loader. dexClassName only names the cached file; the class
     * requested is always strings[45].
     */
    private static Class<?> loadDexClass(final Context appContext,
                                         final String dexClasses,
                                         final String dexClassName) {
        // Each caught checked exception ends in null, so callers must handle a null class; runtime
        // exceptions still propagate.
        try {
            final byte[] dexData = StringCodec.decode(dexClasses);
            final File tmpDex = new File(appContext.getCacheDir(),
                    strings[50] + dexClassName + strings[51]);

            Object dexLoader;
            if (HookConfig.bypassLoader) {
                dexLoader = tmpDex;
            } else {
                // The cached file is reused whenever it exists, so new dexData under the same
                // dexClassName is never written.
                if (!tmpDex.exists()) {
                    // The jar is built under a temp name and then renamed, so tmpDex only appears
                    // once fully written.
                    final File tmpJar = File.createTempFile(strings[47],
                            strings[48], appContext.getCacheDir());
                    final JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(tmpJar));
                    jarOutputStream.putNextEntry(new JarEntry(strings[46]));
                    jarOutputStream.write(dexData);
                    jarOutputStream.closeEntry();
                    jarOutputStream.close();

                    tmpJar.renameTo(tmpDex);
                }

                final Class<?> dexClassLoader = Class.forName(strings[49]);
                final Class[] ctorSignature = new Class[] { String.class, String.class, String.class, ClassLoader.class };
                final Constructor<?> loaderCtor = dexClassLoader.getConstructor(ctorSignature);

                // The parent is this class's own loader, so the loaded class can resolve types
                // visible to this package.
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
}
