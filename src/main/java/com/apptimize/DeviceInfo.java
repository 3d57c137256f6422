/*
 * Holds the device id and snapshot state used when evaluating experiments. As a Tracker, it logs
 * each evaluation's duration in milliseconds at verbose level.
 */
package com.apptimize;

/**
 * The device's identity for evaluation: its id, and the URL templates that tag-list conditions fill in;
 * it logs how long each evaluation took.
 */
class DeviceInfo implements Tracker {
    private final String deviceId;
    private final SnapshotState state;

    DeviceInfo(String deviceId, SnapshotState state) {
        this.deviceId = deviceId;
        this.state = state;
    }

    String getDeviceId() {
        return deviceId;
    }

    SnapshotState getState() {
        return state;
    }

    @Override
    public void track(long evaluationMillis) {
        Log2.verbose(ExperimentManager.LOG_TAG, Long.toString(evaluationMillis));
    }
}
