package com.apptimize;

/**
 * Marks the SDK's receivers of activity lifecycle transitions.
 */
interface ActivityCallbacks {
}
