package com.apptimize;

/**
 * The data that a {@link TimerState} carries.
 */
class Payload {
}
