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
        int i = Config.activeCount;
        switch (msg.what) {
            case 1:
                parent.owner.handleConnect(msg);
                if (i == 0) return;
            case 2:
                parent.owner.handleData(msg);
                if (i == 0) return;
            case 4:
                parent.owner.refresh();
                if (i == 0) return;
            case 3:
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
                ServiceMessageHandler._access$801(parent, msg);
                return;
        }
        parent.owner.disabled = true;
        Apptimize.disable();
        if (i == 0) return;
        ServiceMessageHandler._access$801(parent, msg);
    }
}
