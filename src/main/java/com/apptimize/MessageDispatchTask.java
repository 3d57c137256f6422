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
        int i = Config.activeCount;
        switch (msg.what) {
            case 1:
                parent.owner.handleConnect(msg);
                if (i == 0) return;
            case 2:
                parent.owner.handleDisconnect(msg);
                if (i == 0) return;
            case 3:
                parent.owner.handleData(msg);
                if (i == 0) return;
            case 4:
                parent.owner.handleEvent(msg);
                if (i == 0) return;
            case 5:
                parent.owner.handleRequest(msg);
                if (i == 0) return;
            case 6:
                break;
            default:
                ClientMessageHandler._access$401(parent, msg);
                return;
        }
        parent.owner.handleShutdown();
        if (i == 0) return;
        ClientMessageHandler._access$401(parent, msg);
    }
}
