/*
 * Each constant pairs its stored integer with its sampling share. For example, ACTIVE is stored as
 * 1 and samples half of all devices (0.5). NONE's -1 lies outside the stored values 0 to 3.
 */
package com.apptimize;

/**
 * Where this device stands in the rollout of the method hooks: the value stored in the rollout
 * file, and the share of devices sampled into the state.
 */
enum RolloutState {
    NONE(-1, 0),
    DEFAULT(0, 0),
    ACTIVE(1, 0.5),
    INACTIVE(2, 0),
    DISABLED(3, 0.05);

    private final int value;
    private final double fraction;

    RolloutState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
