package com.apptimize;

/*package*/ class TimerState {

    final Config config;
    long timestamp;
    String name;
    Payload payload;

    private TimerState(Config config) {
        this.config = config;
    }

    TimerState(Config config, TimerStateMarker marker) {
        this(config);
    }

}
