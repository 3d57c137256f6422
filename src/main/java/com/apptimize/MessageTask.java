/*
 * Defers applying one JSON message; running the task passes it to applyEvents on the handler's
 * outer object.
 */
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
        this.handler.outer.applyEvents(this.message);
    }
}
