package com.apptimize;

/**
 * A store whose state is kept on storage and mirrored to the other process.
 */
public interface Lifecycle {
    /** Order-independent checksum of the state, compared across processes. */
    long checksum();

    /** Loads the state from storage. */
    void start();

    /** Saves the state to storage now. */
    void stop();

    /** Publishes the checksum to the other process. */
    void flush();
}
