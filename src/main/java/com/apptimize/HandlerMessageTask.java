/*
 * Dispatches a service message by its what code to the handler's owner: 1 handles a scheduled
 * check, 2 a mismatch, 4 goes idle, 3 reports active or inactive by arg1, and 5 marks the owner
 * stopped and disables Apptimize. Other codes go to handleUnknown.
 */
package com.apptimize;

import android.os.Message;

class HandlerMessageTask extends Counter {
    final ServiceMessageHandler parent;
    final Message msg;

    HandlerMessageTask(ServiceMessageHandler handler, Message msg) {
        this.parent = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // activeCount is read once at the start; when it is zero each case returns right after its
        // own action.
        int i = ApptimizeManager.activeCount;
        switch (msg.what) {
            case 1:
                parent.owner.handleScheduledCheck(msg);
                if (i == 0) return;
            case 2:
                parent.owner.handleMismatch(msg);
                if (i == 0) return;
            case 4:
                parent.owner.onIdle();
                if (i == 0) return;
            case 3:
                // Code 3 needs a listener; with none set the message is dropped.
                if (parent.owner.listener == null) {
                    return;
                }
                if (msg.arg1 != 0) {
                    parent.owner.listener.onActive();
                    if (i == 0) return;
                }
                parent.owner.listener.onInactive();
                if (i == 0) return;
            case 5:
                break;
            default:
                parent.handleUnknown(msg);
                return;
        }
        parent.owner.stopped = true;
        Apptimize.disable();
        if (i == 0) return;
        parent.handleUnknown(msg);
    }
}
