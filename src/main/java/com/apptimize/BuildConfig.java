package com.apptimize;

/**
 * Build flags of this SDK build. DEBUG turns on the debug log file, internalBuild shows every log
 * line regardless of level, skipDeveloperMode leaves out the developer-device check.
 */
final class BuildConfig {
    static final boolean DEBUG = true;
    static final boolean internalBuild = false;
    static final boolean skipDeveloperMode = false;
}
