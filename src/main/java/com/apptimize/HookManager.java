package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HookManager {
    private static boolean initialized;
    private static boolean enabled;
    private static boolean disabled;
    private static final CallGuard callGuard;
    private static Map<Method, MethodHook> hookedMethods;

    /**
     * The dex class loaded to implement the device hooks from a dex file.
     */
    private static Class<?> targetClass;

    /**
     * The handler that routes device hook calls to the dex file calls.
     */
    private static HookHandler handler;

    public static String label;
    private static boolean loadAttempted;
    private static boolean loaded;
    static boolean debugEnabled;
    static boolean testEnabled;
    private static final String[] strings;

    /**
     * Loads the hook implementation class and the native blob that fits the device, once.
     */
    private static boolean loadDexFile(Context context, SdkServices sink, boolean flag) {
        // When set, only tell whether loading was already attempted.
        if (HookConfig.bypass) {
            return loadAttempted;
        }
        // Once a load has been attempted, the cached result is returned and a failed load is never
        // retried.
        if (loadAttempted) {
            return loaded;
        }

        // The flag skips both the rollout check and the device block check.
        if (!flag && RolloutManager.isDisabled()) {
            reportIfEnabled(sink, true, strings[6]);
            return false;
        }

        if (!flag && isLollipopOrLater() && isDeviceBlocked(sink)) {
            return false;
        }

        // The attempt is marked here, after the rollout and device checks, so those early refusals
        // are checked again on the next call. Every failure from this point on is final.
        loadAttempted = true;
        boolean unsupported = isUnsupported();
        if (unsupported) {
            sink.getReporter().report(strings[1], strings[41], Build.BRAND + strings[9]
                    + Build.MODEL);
            return false;
        }

        List<String> loaders = new ArrayList<>();
        // Disk writes are allowed on this thread while a blob is written, and the previous policy
        // is restored in the finally block on every path.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();

        try {
            if (isLollipopOrLater()) {
                targetClass = loadDexClass(context, strings[38], strings[24]);
                if (targetClass == null) {
                    return false;
                }

                ReflectionLoader loader = new ReflectionLoader(targetClass, sink);
                handler = loader;

                // On a 64-bit device the 64-bit candidate is queued before the 32-bit one, and the
                // first candidate that loads wins.
                if (AppEnvironment.isArm() || AppEnvironment.isArm64()) {
                    if (AppEnvironment.isArm64()) {
                        String blob1;
                        // When the loader reports itself available, its entry takes precedence
                        // over the Marshmallow and Nougat choices.
                        if (loader.isAvailable()) {
                            blob1 = strings[3];
                        } else if (isMarshmallow()) {
                            blob1 = strings[31];
                        } else if (isNougat()) {
                            blob1 = strings[34];
                        } else {
                            blob1 = strings[18];
                        }
                        // An empty entry means there is no blob for this combination, so it is not
                        // queued.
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
                } else if (AppEnvironment.isX86() || AppEnvironment.isX86_64()) {
                    if (AppEnvironment.isX86_64()) {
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
                    // An unrecognised ABI is reported and fails for good, because the attempt is
                    // already marked.
                    sink.getReporter().report(strings[28], strings[2], AppEnvironment.getCpuAbi());
                    return false;
                }
            } else {
                // Before Lollipop a different dex entry, handler and a single blob per ABI are
                // used.
                targetClass = loadDexClass(context, strings[35], strings[8]);
                if (targetClass == null) {
                    return false;
                }

                handler = new ClassWrapper(targetClass, sink);

                if (AppEnvironment.isArm()) {
                    loaders.add(strings[16]);
                } else if (AppEnvironment.isX86()) {
                    loaders.add(strings[29]);
                } else {
                    sink.getReporter().report(strings[7], strings[23], AppEnvironment.getCpuAbi());
                    return false;
                }
            }

            // This is empty when every entry chosen above was empty.
            boolean empty = loaders.isEmpty();

            if (empty) {
                sink.getReporter().report(strings[32], strings[37], AppEnvironment.getCpuAbi());
                return false;
            }

            final File temp = new File(context.getFilesDir().getPath(), strings[0]);

            try {
                for (int i = 0;i < loaders.size();i++) {
                    // Each candidate overwrites the same temp file before it is tried.
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
                    out.write(BlobDecoder.decode(loaders.get(i)));
                    out.close();

                    DexPreparer.prepare(sink);

                    try {
                        // The loading method is static, so it is invoked with a null receiver.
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
                sink.getReporter().report(strings[40], strings[36] + ex.getClass().getName() + strings[22], FileUtil.stackTraceOf(ex));
                return false;
            } catch (NoSuchMethodException ex) {
                sink.getReporter().report(strings[13], strings[26], FileUtil.stackTraceOf(ex));
                return false;
            } catch (IllegalAccessException ex) {
                sink.getReporter().report(strings[10], strings[33], FileUtil.stackTraceOf(ex));
                return false;
            } catch (InvocationTargetException ex) {
                sink.getReporter().report(strings[30], strings[19], FileUtil.stackTraceOf(ex));
                return false;
            } finally {
                // The temp file is removed on every exit, success included, so the path handed
                // over at 185 is valid only during that call.
                temp.delete();
            }

        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }
}
