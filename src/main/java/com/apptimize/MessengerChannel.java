package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

/**
 * No-op bridge that only supplies a local Messenger.
 */
public class MessengerChannel extends MessageBridge {
    private Messenger messenger = null;

    @Override
    public void notifyChanged(String propertyPath, long checksum) {
    }

    @Override
    public void broadcast(final Message msg) {
    }

    @Override
    public void handleSync(Message msg) {
    }

    // The Messenger is created lazily on first request.
    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }
}
