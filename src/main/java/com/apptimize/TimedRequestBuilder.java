package com.apptimize;

public abstract class TimedRequestBuilder<T extends TimedRequestBuilder<T>>
        extends RequestBuilder<T, TimedRequest> {

    private long startTime;
    private long endTime;
    private long interval;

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

    static long _access$2000(TimedRequestBuilder builder) {
        return builder.startTime;
    }

    static long _access$2100(TimedRequestBuilder builder) {
        return builder.endTime;
    }

    static long _access$2200(TimedRequestBuilder builder) {
        return builder.interval;
    }
}
