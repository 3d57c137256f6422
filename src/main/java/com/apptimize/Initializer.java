/*
 * Sets LogWriter up with both contexts, then enables it, always in that order.
 */
package com.apptimize;

import android.content.Context;

/**
 * Starts the SDK's local services that need the app's context: the debug log file.
 */
class Initializer {
    static void initialize(Context context, SdkContext sdkContext) {
        LogWriter.init(sdkContext, context);
        LogWriter.enable();
    }
}
