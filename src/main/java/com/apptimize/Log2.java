/*
 * Routes SDK log calls to Android's Log and to LogForwarder. Each public method fixes a level and
 * two flags, gated and local-only, and passes them to logImpl or logImplWithThrowable. Both follow
 * the same steps: drop ungated calls when internalBuild is false, replace the module tag, forward
 * unless local-only, then filter by minLevel and print with a level-specific prefix. minLevel is
 * static state shared by every thread and changed by setLevel. The throwable path can also shorten
 * stack traces before forwarding.
 */
package com.apptimize;

import android.util.Log;

import com.apptimize.ApptimizeOptions.LogLevel;

public class Log2 {

    /**
     * logImpl uses indices 0 to 5 and logImplWithThrowable uses 6 to 11, so each path has its own
     * tag and its own prefixes.
     */
    private final static String[] messages = decode(new String[]{
            "", "", "", "", "", "", "", "", "", "", "", ""
    });

    /**
     * The threshold is compared by enum ordinal. It applies only when internalBuild is false and
     * never limits forwarding.
     */
    private static LogLevel minLevel = LogLevel.VERBOSE;

    public static int sequence;

    public static void setLevel(LogLevel level) {
        // Affects every later call from any thread.
        minLevel = level;
    }

    //
    // Helper methods for working with stack traces
    //

    private static Throwable truncateStack(Throwable x) {
        // Recurses down the cause chain, so each copy is a plain Throwable holding only the
        // original's message and its top stack frame, and the original exception class is lost. A
        // chain of A caused by B becomes Throwable(A's message, A's top frame) caused by
        // Throwable(B's message, B's top frame). A null throwable ends the recursion.
        if (x == null)
            return null;
        Throwable y = new Throwable(x.getMessage(), truncateStack(x.getCause()));
        // keep only the first line of the original stack trace
        if (x.getStackTrace().length == 0)
            y.setStackTrace(new StackTraceElement[]{});
        else
            y.setStackTrace(new StackTraceElement[]{x.getStackTrace()[0]});
        return y;
    }

    public static String stackTraceString(Throwable x) {
        // Returns the full trace text, with no truncation.
        return Log.getStackTraceString(x);
    }

    //
    // Public API
    //

    public static void debug(String module, String msg) {
        // The plain methods pass gated=false, so when internalBuild is false they neither forward
        // nor print.
        logImpl(LogLevel.DEBUG, false, false, module, msg);
    }

    public static void debug(String module, String msg, Throwable x) {
        logImplWithThrowable(LogLevel.DEBUG, false, false, module, msg, x);
    }

    public static void error(String module, String msg) {
        logImpl(LogLevel.ERROR, false, false, module, msg);
    }

    public static void error(String module, String msg, Throwable x) {
        logImplWithThrowable(LogLevel.ERROR, false, false, module, msg, x);
    }

    public static void info(String module, String msg) {
        logImpl(LogLevel.INFO, false, false, module, msg);
    }

    public static void info(String module, String msg, Throwable x) {
        logImplWithThrowable(LogLevel.INFO, false, false, module, msg, x);
    }


    public static void verbose(String module, String msg) {
        logImpl(LogLevel.VERBOSE, false, false, module, msg);
    }

    public static void warning(String module, String msg) {
        logImpl(LogLevel.WARNING, false, false, module, msg);
    }

    public static void warning(String module, String msg, Throwable x) {
        logImplWithThrowable(LogLevel.WARNING, false, false, module, msg, x);
    }

    public static void debugGated(String module, String msg) {
        // The Gated methods pass gated=true, so they still run in non-internal builds, under the
        // replaced tag and the minLevel filter.
        logImpl(LogLevel.DEBUG, true, false, module, msg);
    }

    public static void debugGatedError(String module, String msg, Throwable x) {
        logImplWithThrowable(LogLevel.DEBUG, true, false, module, msg, x);
    }

    public static void errorGated(String module, String msg) {
        logImpl(LogLevel.ERROR, true, false, module, msg);
    }

    public static void errorGated(String module, String msg, Throwable x) {
        logImplWithThrowable(LogLevel.ERROR, true, false, module, msg, x);
    }

    public static void infoGated(String module, String msg) {
        logImpl(LogLevel.INFO, true, false, module, msg);
    }

    public static void infoGated(String module, String msg, Throwable x) {
        logImplWithThrowable(LogLevel.INFO, true, false, module, msg, x);
    }

    public static void verboseGated(String module, String msg) {
        logImpl(LogLevel.VERBOSE, true, false, module, msg);
    }

    public static void warningGated(String module, String msg) {
        logImpl(LogLevel.WARNING, true, false, module, msg);
    }

    public static void warningGated(String module, String msg, Throwable x) {
        logImplWithThrowable(LogLevel.WARNING, true, false, module, msg, x);
    }

    public static void debugLocal(String module, String msg) {
        // The Local methods pass localOnly=true, so they skip LogForwarder and only reach
        // Android's Log.
        logImpl(LogLevel.DEBUG, false, true, module, msg);
    }

    public static void debugLocal(String module, String msg, Throwable x) {
        logImplWithThrowable(LogLevel.DEBUG, false, true, module, msg, x);
    }

    public static void errorLocal(String module, String msg) {
        logImpl(LogLevel.ERROR, false, true, module, msg);
    }

    public static void errorLocal(String module, String msg, Throwable x) {
        logImplWithThrowable(LogLevel.ERROR, false, true, module, msg, x);
    }

    public static void infoLocal(String module, String msg) {
        logImpl(LogLevel.INFO, false, true, module, msg);
    }

    public static void infoLocal(String module, String msg, Throwable x) {
        logImplWithThrowable(LogLevel.INFO, false, true, module, msg, x);
    }

    public static void warningLocal(String module, String msg) {
        logImpl(LogLevel.WARNING, false, true, module, msg);
    }

    public static void warningLocal(String module, String msg, Throwable x) {
        logImplWithThrowable(LogLevel.WARNING, false, true, module, msg, x);
    }

    public static void debugGatedLocal(String module, String msg) {
        // The GatedLocal methods set both flags: they are kept in non-internal builds but are
        // never forwarded.
        logImpl(LogLevel.DEBUG, true, true, module, msg);
    }

    public static void errorGatedLocal(String module, String msg) {
        logImpl(LogLevel.ERROR, true, true, module, msg);
    }

    public static void errorGatedLocal(String module, String msg, Throwable x) {
        logImplWithThrowable(LogLevel.ERROR, true, true, module, msg, x);
    }

    public static void infoGatedLocal(String module, String msg) {
        logImpl(LogLevel.INFO, true, true, module, msg);
    }

    public static void verboseGatedLocal(String module, String msg) {
        logImpl(LogLevel.VERBOSE, true, true, module, msg);
    }

    public static void warningGatedLocal(String module, String msg) {
        logImpl(LogLevel.WARNING, true, true, module, msg);
    }

    public static void warningGatedLocal(String module, String msg, Throwable x) {
        logImplWithThrowable(LogLevel.WARNING, true, true, module, msg, x);
    }

    //
    // Implementation
    //

    private static void logImpl(LogLevel level, boolean gated, boolean localOnly, String module, String msg) {
        // Ungated calls stop here in non-internal builds, before anything is forwarded or printed.
        if (!BuildConfig.internalBuild && !gated)
            return;
        // Non-internal builds log under one fixed tag instead of the caller's module.
        if (!BuildConfig.internalBuild)
            module = messages[0];
        // Forwarding happens before the level check, so a message below minLevel is still
        // forwarded. This path forwards no throwable.
        if (!localOnly)
            LogForwarder.forward(level.getTag(), module, msg, null);
        // Internal builds skip this filter and print every level. Otherwise the call stops when
        // minLevel's ordinal is greater than the level's ordinal, and an equal level still prints.
        if (!BuildConfig.internalBuild && minLevel.ordinal() > level.ordinal())
            return;
        // A level value not listed below falls to default and prints nothing.
        switch (level) {
            default:
                break;
            case VERBOSE:
                Log.v(module, messages[4] + msg);
                break;
            case DEBUG:
                Log.d(module, messages[5] + msg);
                break;
            case INFO:
                Log.i(module, messages[3] + msg);
                break;
            case WARNING:
                Log.w(module, messages[2] + msg);
                break;
            case ERROR:
                Log.e(module, messages[1] + msg);
                break;
        }
    }

    private static void logImplWithThrowable(LogLevel level, boolean gated, boolean localOnly, String module, String msg, Throwable x) {
        // Uses the same gate and tag replacement as logImpl, but takes the tag from index 11.
        if (!BuildConfig.internalBuild && !gated)
            return;
        if (!BuildConfig.internalBuild)
            module = messages[11];
        // Stacks are shortened only when DeviceHooks reports pending items and the build is not
        // internal. The forwarder and Log then both receive the shortened throwable.
        if (DeviceHooks.hasPendingItems()) {
            if (!BuildConfig.internalBuild)
                x = truncateStack(x);
        }
        // Forwarded together with the throwable, before the minLevel check.
        if (!localOnly)
            LogForwarder.forward(level.getTag(), module, msg, x);
        if (!BuildConfig.internalBuild && minLevel.ordinal() > level.ordinal())
            return;
        // The Log overloads that take a throwable append its stack trace text to the message.
        switch (level) {
            default:
                break;
            case VERBOSE:
                Log.v(module, messages[7] + msg, x);
                break;
            case DEBUG:
                Log.d(module, messages[10] + msg, x);
                break;
            case INFO:
                Log.i(module, messages[9] + msg, x);
                break;
            case WARNING:
                Log.w(module, messages[8] + msg, x);
                break;
            case ERROR:
                Log.e(module, messages[6] + msg, x);
                break;
        }
    }

    // strings are stored XOR-masked and unmasked when the class loads
    private static String[] decode(String[] masked) {
        String[] result = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                // The mask repeats every five characters by index: 0 uses 36, 1 uses 76, 2 uses
                // 67, 3 uses 35 and 4 uses 81. So index 6 uses 76 again.
                switch (i % 5) {
                    case 0:
                        mask = 36;
                        break;
                    case 1:
                        mask = 76;
                        break;
                    case 2:
                        mask = 67;
                        break;
                    case 3:
                        mask = 35;
                        break;
                    default:
                        mask = 81;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            result[n] = new String(chars).intern();
        }
        return result;
    }

}
