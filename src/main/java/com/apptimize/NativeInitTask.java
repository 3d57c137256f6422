/*
 * Calls the native initializer through reflection with the platform SDK level, the libart start
 * address, the callback and logger names, the target SDK, the unsafe offsets and the QA log flag.
 * It stores whether the call succeeded in a shared AtomicBoolean, which the caller owns and reads
 * after the task runs. Errors are reported through ReflectionLoader's sink with one of the two
 * strings that the static block puts in d.
 */
package com.apptimize;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

class NativeInitTask extends Counter {

    final Method initNative;

    final long libArtStart;

    final String callbackClassName;

    final String callbackMethodName;

    final Object nativeLogger;

    final String nativeLoggerClassName;

    final String nativeLoggerMethodName;

    final int targetSdkVersion;

    final UnsafeOffsets unsafeOffsets;

    final boolean enableQALogs;

    final AtomicBoolean result;

    final ReflectionLoader outer;

    /**
     * Filled once by the static block; d[0] labels invocation errors and d[1] labels access
     * errors.
     */
    private static final String[] d;

    NativeInitTask(ReflectionLoader outer, Method initNative, long libArtStart, String callbackClassName, String callbackMethodName, Object nativeLogger, String nativeLoggerClassName, String nativeLoggerMethodName, int targetSdkVersion, UnsafeOffsets unsafeOffsets, boolean enableQALogs, AtomicBoolean result) {
        this.outer = outer;
        this.initNative = initNative;
        this.libArtStart = libArtStart;
        this.callbackClassName = callbackClassName;
        this.callbackMethodName = callbackMethodName;
        this.nativeLogger = nativeLogger;
        this.nativeLoggerClassName = nativeLoggerClassName;
        this.nativeLoggerMethodName = nativeLoggerMethodName;
        this.targetSdkVersion = targetSdkVersion;
        this.unsafeOffsets = unsafeOffsets;
        this.enableQALogs = enableQALogs;
        this.result = result;
    }

    @Override
    public void run() {
        boolean initialized = false;
        try {
            // The method is static, so the receiver is null; the arguments must match its
            // parameter order exactly, and the five unsafe values are passed as separate numbers.
            initialized = (Boolean) this.initNative.invoke(null, Build.VERSION.SDK_INT, this.libArtStart, this.callbackClassName, this.callbackMethodName, this.nativeLogger, this.nativeLoggerClassName, this.nativeLoggerMethodName, this.targetSdkVersion, this.unsafeOffsets.addressSize, this.unsafeOffsets.pageSize, this.unsafeOffsets.objectArrayBase, this.unsafeOffsets.objectArrayScale, this.unsafeOffsets.longArrayBase, this.enableQALogs);
        } catch (IllegalAccessException e) {
            this.outer.sink.getErrorReporter().report(ReflectionLoader.TAG, d[1], Log2.stackTraceString(e));
        } catch (InvocationTargetException e2) {
            this.outer.sink.getErrorReporter().report(ReflectionLoader.TAG, d[0], Log2.stackTraceString(e2));
        }
        // Set on every path; after either caught error it stays false.
        this.result.set(initialized);
    }

    // XOR-decodes the string constants
    static {
        // The block runs one outer pass per slot: it turns the encoded text into a char array,
        // then switches between state 0, which XORs characters with a key that repeats every five
        // positions, and state 1, which checks whether the index has reached the end.
        String[] strings = new String[2];
        String[] slots = strings;
        int slot = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int step = next;
            char[] source = encoded.toCharArray();
            int length = source.length;
            int index = 0;
            int end = length;
            char[] chars = source;
            int state;
            // A length of exactly one begins in state 0; any other length checks for the end
            // first.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] target = chars;
                    int position = index;
                    while (true) {
                        char c = target[position];
                        int key;
                        switch (index % 5) {
                            case 0:
                                key = 12;
                                break;
                            case 1:
                                key = 122;
                                break;
                            case 2:
                                key = 124;
                                break;
                            case 3:
                                key = 53;
                                break;
                            default:
                                key = 33;
                                break;
                        }
                        target[position] = (char) (c ^ key);
                        index++;
                        if ((end = end) != 0) {
                            break;
                        }
                        target = chars;
                        position = end;
                    }
                    state = 1;
                    continue;
                }
                if ((end = end) <= index) {
                    // When the end is reached, the chars become an interned String for the current
                    // slot.
                    String decoded = new String(chars).intern();
                    int last = end;
                    // The first pass has step -1 and takes the default branch: it fills slot 0,
                    // moves to slot 1 and sets next to 0; the second pass has step 0, fills slot 1
                    // and only then publishes the array as d.
                    switch (step) {
                        case 0:
                            slots[slot] = decoded;
                            d = strings;
                            break decode;
                        default:
                            slots[slot] = decoded;
                            slots = strings;
                            slot = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }
}
