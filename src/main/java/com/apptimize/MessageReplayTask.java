/*
 * Sends the captured message again through the messenger's sendWithRetry, on whichever thread runs
 * this task.
 */
package com.apptimize;

import android.os.Message;

class MessageReplayTask extends Counter {
    final ServiceMessenger2 messenger;
    final Message msg;

    MessageReplayTask(ServiceMessenger2 messenger, Message msg) {
        this.messenger = messenger;
        this.msg = msg;
    }

    @Override
    public void run() {
        messenger.sendWithRetry(msg);
    }
}
