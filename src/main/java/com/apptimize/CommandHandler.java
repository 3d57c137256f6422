/*
 * Offers one method per editor command, each receiving that command's JSON; onUpdated alone
 * carries no command.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Handles the visual editor's commands that the dashboard sends through SyncManager.
 */
interface CommandHandler {
    void onUpdated();

    void fetch(JSONObject command);

    void load(JSONObject command);

    void apply(JSONObject command);

    void update(JSONObject command);

    void sync(JSONObject command);

    void activate(JSONObject command);
}
