/*
 * Dispatches a client message by its what code to the handler's owner: 1 sync, 2 register, 3
 * broadcast, 4 focus, 5 unfocus, and 6 calls notifyStopped. Other codes go to the handler's
 * handleUnknown.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends Counter {
    final ClientMessageHandler parent;
    final Message msg;

    MessageDispatchTask(ClientMessageHandler handler, Message msg) {
        this.parent = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // activeCount is read once; when it is zero each case returns right after its own call,
        // and code 6 returns after notifyStopped.
        int i = ApptimizeManager.activeCount;
        switch (msg.what) {
            case 1:
                parent.owner.handleSync(msg);
                if (i == 0) return;
            case 2:
                parent.owner.handleRegister(msg);
                if (i == 0) return;
            case 3:
                parent.owner.broadcast(msg);
                if (i == 0) return;
            case 4:
                parent.owner.handleFocus(msg);
                if (i == 0) return;
            case 5:
                parent.owner.handleUnfocus(msg);
                if (i == 0) return;
            case 6:
                break;
            default:
                parent.handleUnknown(msg);
                return;
        }
        parent.owner.notifyStopped();
        if (i == 0) return;
        parent.handleUnknown(msg);
    }
}
