package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class RequestBuilder<T extends RequestBuilder<T, E>, E extends EventJson> implements Serializable {
    private static final long serialVersionUID = 0L;

    public RequestBuilder(EventType2 eventType) {
        this.owner = eventType;
    }

    protected abstract T self();

    private final EventType2 owner;

    private String name;
    private long timestamp;

    private Map<String, Object> params;

    private long duration;
    private long start;
    private long end;
    private long weight;

    public EventType2 getOwner() {
        return owner;
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    public T setDuration(long duration) {
        this.duration = duration;
        return self();
    }

    public T setStart(long start) {
        this.start = start;
        return self();
    }

    public T setEnd(long end) {
        this.end = end;
        return self();
    }

    public T setWeight(long weight) {
        this.weight = weight;
        return self();
    }

    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public abstract E build();

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    static EventType2 _access$000(RequestBuilder builder) {
        return builder.owner;
    }

    static String _access$100(RequestBuilder builder) {
        return builder.name;
    }

    static long _access$200(RequestBuilder builder) {
        return builder.timestamp;
    }

    static long _access$300(RequestBuilder builder) {
        return builder.duration;
    }

    static long _access$400(RequestBuilder builder) {
        return builder.start;
    }

    static long _access$500(RequestBuilder builder) {
        return builder.end;
    }

    static long _access$600(RequestBuilder builder) {
        return builder.weight;
    }

    static Map _access$700(RequestBuilder builder) {
        return builder.params;
    }
}
