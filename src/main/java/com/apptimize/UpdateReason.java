/*
 * Labels each snapshot update with where it came from.
 */
package com.apptimize;

/**
 * Where a new experiment snapshot came from: this process, or the other one.
 */
public enum UpdateReason {
    LOCAL,
    REMOTE
}
