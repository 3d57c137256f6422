/*
 * Abstract link between a client process and the service process that holds the SDK's state.
 * Implementations carry a store's calls as a store name, a method name, a checksum and an argument
 * array. They report focus changes and shutdown to the Callback given by setListener.
 */
package com.apptimize;

/**
 * A process's connection to the SDK's state in the service process: it mirrors the stores' calls
 * there, asks for and gives up the focus, and tells the service that the SDK stopped.
 */
abstract class BaseRecorder {
    /** This process's id. */
    abstract int getPid();

    abstract void connect();

    /** A store's call, applied in the service process and checked against its checksum there. */
    abstract void trackEvent(String name, String method, long checksum, Object[] args);

    /** A call replayed in every process. */
    abstract void trackError(String name, String method, long checksum, Object[] args);

    abstract void setListener(Callback listener);

    /** Asks for the focus; the listener hears onActive or onInactive. */
    abstract void requestFlush();

    /** Gives up the focus. */
    abstract void flush();

    /** Stops the SDK in every process. */
    abstract void close();
}
