/*
 * Four outcomes; only onResponse carries the parsed body and the connection.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Told how a request to the SDK's server ended.
 */
interface RequestCallback<T> {
    void onResponse(T response, HttpURLConnection connection);

    void onError();

    void onFailure();

    void onCancelled();
}
