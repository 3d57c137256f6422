/*
 * Runs on the given looper and hands every message to a MessageDispatchTask, run through the
 * owner's store's runExclusive. Messages from different client processes are therefore handled one
 * at a time. handleUnknown gives access to Handler's default handling.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The service's handler for the messages that client processes send it; each runs under the
 * cross-process lock.
 */
class ClientMessageHandler extends Handler {
    final ServiceMessenger owner;

    ClientMessageHandler(ServiceMessenger owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        owner.store.runExclusive(new MessageDispatchTask(this, msg));
    }

    void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }
}
