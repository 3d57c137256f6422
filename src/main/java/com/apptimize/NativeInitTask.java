package com.apptimize;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

class NativeInitTask extends Counter {

    final Method val$initNative;

    final long val$libArtStart;

    final String val$callbackClassName;

    final String val$callbackMethodName;

    final Object val$nativeLogger;

    final String val$nativeLoggerClassName;

    final String val$nativeLoggerMethodName;

    final int val$targetSdkVersion;

    final UnsafeOffsets val$unsafeOffsets;

    final boolean val$enableQALogs;

    final AtomicBoolean val$result;

    final ReflectionLoader this$0;

    private static final String[] d;

    NativeInitTask(ReflectionLoader outer, Method initNative, long libArtStart, String callbackClassName, String callbackMethodName, Object nativeLogger, String nativeLoggerClassName, String nativeLoggerMethodName, int targetSdkVersion, UnsafeOffsets unsafeOffsets, boolean enableQALogs, AtomicBoolean result) {
        this.this$0 = outer;
        this.val$initNative = initNative;
        this.val$libArtStart = libArtStart;
        this.val$callbackClassName = callbackClassName;
        this.val$callbackMethodName = callbackMethodName;
        this.val$nativeLogger = nativeLogger;
        this.val$nativeLoggerClassName = nativeLoggerClassName;
        this.val$nativeLoggerMethodName = nativeLoggerMethodName;
        this.val$targetSdkVersion = targetSdkVersion;
        this.val$unsafeOffsets = unsafeOffsets;
        this.val$enableQALogs = enableQALogs;
        this.val$result = result;
    }

    @Override
    public void run() {
        boolean initialized = false;
        try {
            initialized = (Boolean) this.val$initNative.invoke(null, Build.VERSION.SDK_INT, this.val$libArtStart, this.val$callbackClassName, this.val$callbackMethodName, this.val$nativeLogger, this.val$nativeLoggerClassName, this.val$nativeLoggerMethodName, this.val$targetSdkVersion, this.val$unsafeOffsets.addressSize, this.val$unsafeOffsets.pageSize, this.val$unsafeOffsets.objectArrayBase, this.val$unsafeOffsets.objectArrayScale, this.val$unsafeOffsets.longArrayBase, this.val$enableQALogs);
        } catch (IllegalAccessException e) {
            this.this$0.sink.getErrorReporter().report(ReflectionLoader.TAG, d[1], Log2.stackTraceString(e));
        } catch (InvocationTargetException e2) {
            this.this$0.sink.getErrorReporter().report(ReflectionLoader.TAG, d[0], Log2.stackTraceString(e2));
        }
        this.val$result.set(initialized);
    }

    // XOR-decodes the string constants
    static {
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
                    String decoded = new String(chars).intern();
                    int last = end;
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
