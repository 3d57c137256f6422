/*
 * Each run adds one to the owner's pollCounter. A count that stops rising means the main looper
 * has not run this task.
 */
package com.apptimize;

/**
 * The watchdog's ping of the main thread: counts one round each time the main looper runs it.
 */
class PollTask extends Counter {
    final PollThread owner;

    PollTask(PollThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.pollCounter++;
    }
}
