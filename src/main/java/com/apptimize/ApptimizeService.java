/*
 * Hands each binding client the binder of the SDK's shared-state messenger.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The SDK's service, run in a process of its own: it hands each binding process the Messenger of the
 * ServiceMessenger that keeps the SDK's shared state.
 */
public class ApptimizeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Reads the static SDK context, so setup must have run in this process before any client
        // binds.
        return Apptimize.c.getConfig().getMessenger().getBinder();
    }
}
