/*
 * Three independent flags that a walk reads for the node it is visiting.
 */
package com.apptimize;

/**
 * Whether the node a walk is visiting is targeted, forced on or suppressed for the current user.
 */
interface RecorderConfig {
    boolean isEnabled();

    boolean isForced();

    boolean isSuppressed();
}
