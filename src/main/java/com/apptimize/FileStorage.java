/*
 * acquire takes a static in-process lock and then an exclusive lock on the file, and release
 * undoes both. Every acquire must be followed by release on the same thread, since a ReentrantLock
 * can only be unlocked by the thread that holds it.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock shared by the SDK's processes: an exclusive lock on a file, taken by one thread of this
 * process at a time.
 */
class FileStorage implements Storage {
    /**
     * Static, so every FileStorage in the process shares it whatever the file. FileLock is held
     * for the whole process, so on its own it does not keep this process's threads apart.
     */
    private static final ReentrantLock threads = new ReentrantLock();
    private final File file;
    private FileChannel channel;
    private FileLock lock;

    FileStorage(File file) {
        this.file = file;
    }

    @Override
    public void acquire() throws IOException {
        threads.lock();
        try {
            channel = new RandomAccessFile(file, "rw").getChannel();
            lock = channel.lock();
        } catch (IOException e) {
            // On failure the channel is closed and the thread lock released before rethrowing, so
            // a failed acquire leaves the thread lock free.
            if (channel != null) {
                channel.close();
            }
            threads.unlock();
            throw e;
        }
    }

    @Override
    public void release() throws IOException {
        try {
            lock.release();
            channel.close();
        } finally {
            // The thread lock is released even if releasing the file lock or closing the channel
            // throws.
            threads.unlock();
        }
    }
}
