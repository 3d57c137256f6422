/*
 * Generic base for fluent request builders: T is the concrete builder that every setter returns
 * through self(), and E is the request type build() produces. It holds the owning event type,
 * fixed at construction, plus a name, sequence, params map and several long time fields.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class RequestBuilder<T extends RequestBuilder<T, E>, E extends EventJson> implements Serializable {
    /**
     * Pinned so serialization compatibility does not rely on a default id computed from the class
     * shape.
     */
    private static final long serialVersionUID = 0L;

    public RequestBuilder(EventType2 eventType) {
        this.owner = eventType;
    }

    /**
     * Each concrete subclass returns this, typed as itself, so chained setters keep the subclass
     * type.
     */
    protected abstract T self();

    final EventType2 owner;

    String name;
    long sequence;

    Map<String, Object> params;

    long time;
    long start;
    long end;
    long weight;

    public EventType2 getOwner() {
        return owner;
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setSequence(long sequence) {
        this.sequence = sequence;
        return self();
    }

    public T setTime(long time) {
        this.time = time;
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

    /**
     * Stored by reference; getParams returns the same map.
     */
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
}
