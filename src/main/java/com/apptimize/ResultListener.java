/*
 * A single method: implementations get the app key and the device id and answer through one of the
 * callback's outcomes.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The server client that the developer-device check asks (see {@link GuidRequestTask}): it sends
 * the app key and the device id, and hands the server's JSON answer to the callback.
 */
interface ResultListener {
    void checkDevice(String appKey, String deviceId, RequestCallback<JSONObject> callback);
}
