/*
 * Forwards activity lifecycle events to a wrapped callback unless the optional gate reports that
 * it is blocked. Each method checks the gate before it delegates and again after the callback
 * returns.
 */
package com.apptimize;

import android.app.Activity;

class GatedActivityCallbacks implements ActivityCallbacks2 {
    private final CallbackGate gate; // may be null
    private final ActivityCallbacks2 callbacks;

    public GatedActivityCallbacks(CallbackGate gate, ActivityCallbacks2 callbacks) {
        this.gate = gate;
        this.callbacks = callbacks;
    }

    @Override
    public void onStopped() {
        if (gate!=null && gate.isBlocked()) return;
        callbacks.onStopped();
        // The gate is checked again after the callback returns, so a gate that became blocked
        // during the call leads to Apptimize.b().
        if (gate!=null && gate.isBlocked()) Apptimize.b();
    }

    @Override
    public void onStarted(Activity activity) {
        if (gate!=null && gate.isBlocked()) return;
        callbacks.onStarted(activity);
        if (gate!=null && gate.isBlocked()) Apptimize.b();
    }

    @Override
    public void onFirstStarted(Activity activity) {
        if (gate!=null && gate.isBlocked()) return;
        callbacks.onFirstStarted(activity);
        if (gate!=null && gate.isBlocked()) Apptimize.b();
    }
}
