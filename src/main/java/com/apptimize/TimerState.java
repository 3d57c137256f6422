/*
 * Mutable record pairing a fixed Config with a timestamp, name and payload.
 */
package com.apptimize;

/*package*/ class TimerState {

    final Config config;
    long timestamp;
    String name;
    Payload payload;

    TimerState(Config config) {
        this.config = config;
    }

}
