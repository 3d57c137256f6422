/*
 * Binds a client to ApptimizeService: on connect it stores a Messenger over the binder in
 * ServiceMessenger2 and pings; on disconnect it resets the owner.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * A client process's connection to ApptimizeService: once bound, it registers the client.
 */
class MessengerConnection implements ServiceConnection {
    final ServiceMessenger2 owner;

    MessengerConnection(ServiceMessenger2 owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // remote is set before the ping so that sendPing has a target.
        owner.remote = new Messenger(binder);
        owner.sendPing();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.reset();
    }
}
