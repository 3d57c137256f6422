/*
 * Abstract Runnable base: subclasses supply run, and the static count is shared by all of them.
 */
package com.apptimize;

/**
 * The base of the SDK's tasks: a Runnable that the schedulers, executors and handlers run.
 */
abstract class Counter implements Runnable {
    static int count;
}
