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
    public void onForeground() {
        if (gate!=null && gate.isBlocked()) return;
        callbacks.onForeground();
        if (gate!=null && gate.isBlocked()) Dispatcher.dispatch();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (gate!=null && gate.isBlocked()) return;
        callbacks.onActivityStarted(activity);
        if (gate!=null && gate.isBlocked()) Dispatcher.dispatch();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (gate!=null && gate.isBlocked()) return;
        callbacks.onActivityStopped(activity);
        if (gate!=null && gate.isBlocked()) Dispatcher.dispatch();
    }
}
