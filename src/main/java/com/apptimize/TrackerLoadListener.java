/*
 * Exposes EventTracker's sampler as a stored setting under "samples". Reads and writes both hold
 * the tracker's monitor, so a save or load never sees the field mid-change.
 */
package com.apptimize;

/**
 * Keeps EventTracker's enrollment history on storage.
 */
class TrackerLoadListener extends Setting<SampleBuffer> {
    private final EventTracker tracker;

    TrackerLoadListener(EventTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getKey() {
        return "samples";
    }

    @Override
    public SampleBuffer getValue() {
        synchronized (tracker) {
            // Hands out a new SampleBuffer built from the tracker's current one, not the live
            // object.
            return new SampleBuffer(tracker.sampler);
        }
    }

    @Override
    public void setValue(SampleBuffer value) {
        synchronized (tracker) {
            tracker.sampler = value;
        }
    }
}
