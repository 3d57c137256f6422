/*
 * initialize looks up the engine's native init by its parameter list. It gathers the runtime
 * library's load address, the callback class and method for hooks, the error reporter as the log
 * sink, the app's target SDK and the memory offsets. It then runs a NativeInitTask that stores its
 * outcome in an AtomicBoolean. A missing init method is reported and gives false. The result is
 * read after run returns, on the same thread.
 */
package com.apptimize;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The hook engine as loaded from API 21 (ART): like ClassWrapper, but the engine starts from its
 * native init, told where the runtime library lies, whom to call back for each hooked call and
 * for its log, and the memory layout.
 */
class ReflectionLoader extends ClassWrapper {
    static final String TAG = ReflectionLoader.class.getSimpleName();
    private static final String RUNTIME_LIBRARY = "libart.so";

    /**
     * Created together with the loader; an addressSize of zero is what isAvailable treats as no
     * layout.
     */
    private final UnsafeOffsets offsets = new UnsafeOffsets();

    ReflectionLoader(Class<?> engineClass, SdkContext sink) {
        super(engineClass, sink);
    }

    /** True where the runtime gives its memory layout, so one native build fits every API level. */
    boolean isAvailable() {
        return offsets.addressSize != 0;
    }

    @Override
    public boolean initialize(boolean enableQALogs) {
        Method initNative;
        try {
            initNative = MethodLookup.find(engineClass, "", int.class, long.class, String.class, String.class,
                    Object.class, String.class, String.class, int.class, long.class, long.class, long.class,
                    long.class, long.class, boolean.class);
        } catch (NoSuchMethodException e) {
            sink.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
            return false;
        }
        ErrorReporter logger = sink.getErrorReporter();
        // Read from the KeyValueStorage singleton's app context, so that storage must be set up
        // before initialize is called.
        int targetSdkVersion = KeyValueStorage.getInstance().appContext.getApplicationInfo().targetSdkVersion;
        // The task writes its outcome here. run is called directly on this thread rather than
        // handed to an executor.
        AtomicBoolean result = new AtomicBoolean();
        new NativeInitTask(this, initNative, libraryStart(RUNTIME_LIBRARY), DeviceHooks.class.getName(), "dispatch",
                logger, logger.getClass().getName(), "report", targetSdkVersion, offsets, enableQALogs, result).run();
        return result.get();
    }

    // The start address of the library's first mapping in this process, or 0 when it is not mapped.
    private static long libraryStart(String library) {
        try {
            BufferedReader maps = new BufferedReader(new FileReader("/proc/self/maps"));
            try {
                // Each maps line begins with a hex address range such as 7f0a1000-7f0b2000. For
                // the first line that ends in the library's name, the text before the dash parses
                // as base 16 to 0x7f0a1000.
                for (String line = maps.readLine(); line != null; line = maps.readLine()) {
                    if (line.endsWith("/" + library)) {
                        return Long.parseLong(line.substring(0, line.indexOf('-')), 16);
                    }
                }
            } finally {
                maps.close();
            }
        } catch (IOException e) {
            // An unreadable maps file yields 0 and is only logged, so initialize continues and
            // passes 0 on.
            Log2.debugLocal(TAG, library, e);
        }
        return 0;
    }
}
