/*
 * Wraps DeviceHooks for a start-up check. runCheck attempts the install, onCheckFailed reports the
 * hook status as a NOTICE, and onCheckFinished marks the hooks initialized; the caller decides the
 * order.
 */
package com.apptimize;

import android.content.Context;

/**
 * Installs the method-hook engine at start-up, once more if the first try fails (see
 * {@link EnvironmentCheckTask}), reports a failure and marks the attempt done.
 */
class EnvironmentMonitor {
    static final String TAG = EnvironmentMonitor.class.getSimpleName();

    private final Context context;
    private final SdkContext sdkContext;
    private final boolean enableQALogs;

    EnvironmentMonitor(Context context, SdkContext sdkContext, boolean enableQALogs) {
        this.context = context;
        this.sdkContext = sdkContext;
        this.enableQALogs = enableQALogs;
    }

    boolean runCheck() {
        // Returns whether installation succeeded; enableQALogs is passed through unchanged.
        return DeviceHooks.install(context, sdkContext, enableQALogs);
    }

    void onCheckFailed() {
        sdkContext.getErrorReporter().report(ErrorCode.NOTICE, DeviceHooks.getStatus());
    }

    void onCheckFinished() {
        DeviceHooks.markInitialized();
    }
}
