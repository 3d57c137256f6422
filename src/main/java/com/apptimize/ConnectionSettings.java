/*
 * Immutable host and port pair; both fields are final and set once.
 */
package com.apptimize;

/**
 * Where the dashboard channel connects.
 */
public class ConnectionSettings {
    final String host;
    final int port;

    public ConnectionSettings(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
