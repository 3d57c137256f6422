/*
 * Activity task holding a JSON payload; when run for an activity it asks the message handler's
 * outer object to apply that payload's bindings to the activity.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygActivityCallback extends ActivityTask {
    final JSONObject wysiwygData;
    final MessageHandler messageHandler;

    WysiwygActivityCallback(MessageHandler messageHandler, JSONObject wysiwygData) {
        this.messageHandler = messageHandler;
        this.wysiwygData = wysiwygData;
    }

    @Override
    public void onActivity(Activity activity) {
        messageHandler.outer.applyBindings(activity, wysiwygData);
    }
}
