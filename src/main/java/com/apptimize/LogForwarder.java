/*
 * Formats a log line as level/module: message, plus any stack trace, and sends it to DebugLog.
 */
package com.apptimize;

/**
 * Hands each log line that passes Log2's gate on to the debug log, when one is listening.
 */
final class LogForwarder {

    static void forward(String level, String module, String message, Throwable x) {
        // Returning first avoids building the text when nothing listens.
        if (DebugLog.listener == null) {
            return;
        }
        DebugLog.log(level + "/" + module + ": " + message + (x == null ? "" : "\n" + Log2.stackTraceString(x)));
    }
}
