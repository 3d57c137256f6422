/*
 * Routes each dashboard command to PopupManager: load and apply are scheduled as
 * WysiwygActivityCallback, update and activate are posted as MessageTask, and fetch, sync and
 * onUpdated call the manager directly.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * PopupManager's handler of the visual editor's commands that arrive on the dashboard channel.
 */
class MessageHandler implements CommandHandler {
    final PopupManager outer;

    MessageHandler(PopupManager outer) {
        this.outer = outer;
    }

    @Override
    public void onUpdated() {
        // The handler keeps no state of its own; everything goes to the PopupManager given at
        // construction.
        outer.postUpdate();
    }

    @Override
    public void fetch(JSONObject command) {
        outer.flushChanges();
    }

    @Override
    public void load(JSONObject command) {
        outer.dispatcher.schedule(new WysiwygActivityCallback(this, command));
    }

    @Override
    public void apply(JSONObject command) {
        // load and apply share the same path; only the command object differs.
        outer.dispatcher.schedule(new WysiwygActivityCallback(this, command));
    }

    @Override
    public void update(JSONObject command) {
        outer.dispatcher.post(new MessageTask(this, command));
    }

    @Override
    public void sync(JSONObject command) {
        outer.resetCaches();
    }

    @Override
    public void activate(JSONObject command) {
        outer.dispatcher.post(new MessageTask(this, command));
    }
}
