/*
 * Handles every message on the given looper by running a HandlerMessageTask under the owner host's
 * runExclusive. handleUnknown falls back to Handler's default handling, which does nothing.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A client process's handler for the messages that the service sends it; each runs under the
 * cross-process lock.
 */
class ServiceMessageHandler extends Handler {
    final ServiceMessenger2 owner;

    ServiceMessageHandler(ServiceMessenger2 owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        owner.host.runExclusive(new HandlerMessageTask(this, msg));
    }

    void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }
}
