/*
 * Adds one to the owner's configCounter each time it runs, on the thread that runs it.
 */
package com.apptimize;

/**
 * The watchdog's ping of the scheduler: counts one round each time Scheduler2 runs it.
 */
class StateTask extends Counter {
    final PollThread owner;

    StateTask(PollThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.configCounter++;
    }
}
