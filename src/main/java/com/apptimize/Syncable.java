/*
 * The read side of a server-sent config item: its version, the servers to sync with, and its JSON
 * form.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A config item as the server sends it: versioned, with its sync servers.
 */
public interface Syncable {
    int getVersion();

    List<String> getServers();

    JSONObject toJson();
}
