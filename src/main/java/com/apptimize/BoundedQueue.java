/*
 * Holds items in a deque under the instance lock. add drops the oldest item when the queue is
 * full, and drain returns a copy of every item, oldest first, then empties the queue. With
 * capacity 2, adding a, b and c leaves b and c.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the latest items up to a capacity, dropping the oldest, until they are drained.
 */
class BoundedQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<T>();

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    synchronized List<T> drain() {
        List<T> all = new ArrayList<T>(items);
        items.clear();
        return all;
    }
}
