/*
 * Builder for TimedRequest that adds a start time, end time and interval to the common fields;
 * these fields are separate from the inherited start and end.
 */
package com.apptimize;

public abstract class TimedRequestBuilder<T extends TimedRequestBuilder<T>>
        extends RequestBuilder<T, TimedRequest> {

    long startTime;
    long endTime;
    long interval;

    public TimedRequestBuilder(EventType2 eventType) {
        super(eventType);
    }

    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    public T setInterval(long interval) {
        this.interval = interval;
        return self();
    }

    @Override
    public TimedRequest build() {
        return new TimedRequest(this);
    }
}
