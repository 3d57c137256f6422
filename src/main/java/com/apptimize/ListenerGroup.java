/*
 * Chains listeners into an immutable linked list that a caller walks with getHead() and getTail()
 * until the tail is null.
 */
package com.apptimize;

import java.util.List;

/**
 * A list of listeners taken one at a time: the head, and the group of the others.
 */
public final class ListenerGroup<T> {
    private final T head;
    private final ListenerGroup<T> tail;

    private ListenerGroup(T head, ListenerGroup<T> tail) {
        this.head = head;
        this.tail = tail;
    }

    /** The group of the given listeners, or null when there are none. */
    public static <T> ListenerGroup<T> of(List<? extends T> listeners) {
        ListenerGroup<T> group = null;
        // Going backwards keeps the list's order: [a, b, c] gives c, then b→c, then a→b→c; an
        // empty list returns null.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            group = new ListenerGroup<T>(listeners.get(i), group);
        }
        return group;
    }

    public T getHead() {
        return head;
    }

    public ListenerGroup<T> getTail() {
        return tail;
    }
}
