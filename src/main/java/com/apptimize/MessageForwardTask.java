/*
 * Hands the captured message to the messenger's sendWithRetry when run, so the send happens on
 * whichever thread runs the task.
 */
package com.apptimize;

import android.os.Message;

class MessageForwardTask extends Counter {
    final ServiceMessenger2 messenger;
    final Message msg;

    MessageForwardTask(ServiceMessenger2 messenger, Message msg) {
        this.messenger = messenger;
        this.msg = msg;
    }

    @Override
    public void run() {
        messenger.sendWithRetry(msg);
    }
}
