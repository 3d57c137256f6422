/*
 * Serializes Storage users inside one process with a reentrant lock; each acquire() needs a
 * matching release() on the same thread.
 */
package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock within this process, used until ApptimizeManager knows its files directory.
 */
class MemoryStorage implements Storage {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void acquire() {
        lock.lock();
    }

    @Override
    public void release() {
        lock.unlock();
    }
}
