package com.apptimize;

import org.json.JSONObject;

class MessageTask extends Counter {
    final JSONObject message;
    final MessageHandler handler;

    MessageTask(MessageHandler handler, JSONObject message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        PopupManager.access$3900(this.handler.outer, this.message);
    }
}
